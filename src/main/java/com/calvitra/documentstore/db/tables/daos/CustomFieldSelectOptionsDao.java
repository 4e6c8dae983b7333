/*
 * Reads the CUSTOM_FIELD_SELECT_OPTIONS table through jOOQ's DAOImpl, turning each row into a
 * CustomFieldSelectOptions object keyed by a Long id. Besides lookups by id, the finders filter on
 * fieldDefinitionId, name, color and optionOrder. Each method only delegates to fetch, fetchRange,
 * fetchOne or fetchOptional, so filtering and mapping happen in DAOImpl. A configuration has to be
 * attached before any of them runs.
 */
package com.calvitra.documentstore.db.tables.daos;

import static com.calvitra.documentstore.db.tables.CustomFieldSelectOptions.CUSTOM_FIELD_SELECT_OPTIONS;

import com.calvitra.documentstore.db.tables.pojos.CustomFieldSelectOptions;
import com.calvitra.documentstore.db.tables.records.CustomFieldSelectOptionsRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO for the custom field select options table.
 */
public class CustomFieldSelectOptionsDao extends DAOImpl<CustomFieldSelectOptionsRecord, CustomFieldSelectOptions, Long> {

	/**
	 * Create a new CustomFieldSelectOptionsDao without any configuration
	 */
	public CustomFieldSelectOptionsDao() {
		// Without a configuration, setConfiguration must be called before any fetch, or DAOImpl
		// has no connection to run queries on.
		super(CUSTOM_FIELD_SELECT_OPTIONS, CustomFieldSelectOptions.class);
	}

	/**
	 * Create a new CustomFieldSelectOptionsDao with an attached configuration
	 */
	public CustomFieldSelectOptionsDao(Configuration configuration) {
		super(CUSTOM_FIELD_SELECT_OPTIONS, CustomFieldSelectOptions.class, configuration);
	}

	@Override
	public Long getId(CustomFieldSelectOptions object) {
		// DAOImpl uses this key for update, delete and existence checks by object, so it must stay
		// the table's primary key column.
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldSelectOptions> fetchRangeOfId(Long lowerInclusive, Long upperInclusive) {
		return fetchRange(CUSTOM_FIELD_SELECT_OPTIONS.ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<CustomFieldSelectOptions> fetchById(Long... values) {
		return fetch(CUSTOM_FIELD_SELECT_OPTIONS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public CustomFieldSelectOptions fetchOneById(Long value) {
		// Returns null when no option has this id, rather than throwing.
		return fetchOne(CUSTOM_FIELD_SELECT_OPTIONS.ID, value);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Optional<CustomFieldSelectOptions> fetchOptionalById(Long value) {
		return fetchOptional(CUSTOM_FIELD_SELECT_OPTIONS.ID, value);
	}

	/**
	 * Fetch records that have   <code>fieldDefinitionId BETWEEN lowerInclusive
	 * AND upperInclusive</code>
	 */
	public List<CustomFieldSelectOptions> fetchRangeOfFieldDefinitionId(Long lowerInclusive, Long upperInclusive) {
		// Equal bounds such as (5L, 5L) give the same rows as fetchByFieldDefinitionId(5L). A null
		// bound leaves that side open.
		return fetchRange(CUSTOM_FIELD_SELECT_OPTIONS.FIELD_DEFINITION_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>fieldDefinitionId IN (values)</code>
	 */
	public List<CustomFieldSelectOptions> fetchByFieldDefinitionId(Long... values) {
		// Several ids can be passed at once: (5L, 7L) returns the options of both in one query, in
		// no guaranteed order. A call with no ids returns an empty list.
		return fetch(CUSTOM_FIELD_SELECT_OPTIONS.FIELD_DEFINITION_ID, values);
	}

	/**
	 * Fetch records that have <code>name BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldSelectOptions> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
		return fetchRange(CUSTOM_FIELD_SELECT_OPTIONS.NAME, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>name IN (values)</code>
	 */
	public List<CustomFieldSelectOptions> fetchByName(String... values) {
		return fetch(CUSTOM_FIELD_SELECT_OPTIONS.NAME, values);
	}

	/**
	 * Fetch records that have <code>color BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldSelectOptions> fetchRangeOfColor(String lowerInclusive, String upperInclusive) {
		return fetchRange(CUSTOM_FIELD_SELECT_OPTIONS.COLOR, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>color IN (values)</code>
	 */
	public List<CustomFieldSelectOptions> fetchByColor(String... values) {
		// Matches the stored color text exactly, so values that differ only in case or format do
		// not match.
		return fetch(CUSTOM_FIELD_SELECT_OPTIONS.COLOR, values);
	}

	/**
	 * Fetch records that have   <code>optionOrder BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldSelectOptions> fetchRangeOfOptionOrder(Integer lowerInclusive, Integer upperInclusive) {
		// The result is not sorted by optionOrder, so a caller that needs options in sequence must
		// sort the list itself.
		return fetchRange(CUSTOM_FIELD_SELECT_OPTIONS.OPTION_ORDER, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>optionOrder IN (values)</code>
	 */
	public List<CustomFieldSelectOptions> fetchByOptionOrder(Integer... values) {
		return fetch(CUSTOM_FIELD_SELECT_OPTIONS.OPTION_ORDER, values);
	}
}
