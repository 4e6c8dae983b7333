/*
 * Gives typed read access to the CUSTOM_FIELD_DEFINITIONS table through jOOQ's DAOImpl. Each row
 * maps to a CustomFieldDefinitions object, and DAOImpl also supplies the insert, update, delete
 * and find-by-id operations, keyed by the Long id. Every finder here is a one-line delegation: the
 * ...RangeOf... methods pass a column and two bounds to fetchRange, and the ...By... methods pass
 * a column and a list of values to fetch. Query building and row mapping therefore all happen in
 * DAOImpl. A configuration must be attached, through the second constructor or later through
 * setConfiguration, before any of these methods can reach the database.
 */
package com.calvitra.documentstore.db.tables.daos;

import static com.calvitra.documentstore.db.tables.CustomFieldDefinitions.CUSTOM_FIELD_DEFINITIONS;

import com.calvitra.documentstore.db.tables.pojos.CustomFieldDefinitions;
import com.calvitra.documentstore.db.tables.records.CustomFieldDefinitionsRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * DAO for the custom field definitions table.
 */
public class CustomFieldDefinitionsDao extends DAOImpl<CustomFieldDefinitionsRecord, CustomFieldDefinitions, Long> {

	/**
	 * Create a new CustomFieldDefinitionsDao without any configuration
	 */
	public CustomFieldDefinitionsDao() {
		// Leaves the DAO without a Configuration. A caller must call setConfiguration before the
		// first query, because until then DAOImpl has no connection to run SQL on.
		super(CUSTOM_FIELD_DEFINITIONS, CustomFieldDefinitions.class);
	}

	/**
	 * Create a new CustomFieldDefinitionsDao with an attached configuration
	 */
	public CustomFieldDefinitionsDao(Configuration configuration) {
		// The configuration supplies the connection and SQL dialect used by every fetch and write
		// in this class.
		super(CUSTOM_FIELD_DEFINITIONS, CustomFieldDefinitions.class, configuration);
	}

	@Override
	public Long getId(CustomFieldDefinitions object) {
		// DAOImpl calls this to read a pojo's primary key when it updates, deletes or checks
		// existence by object. It must therefore return the column that is the table's key.
		return object.getId();
	}

	/**
	 * Fetch records that have <code>id BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfId(Long lowerInclusive, Long upperInclusive) {
		// In DAOImpl a null bound drops that side of the condition: (10L, null) becomes id >= 10,
		// (null, 20L) becomes id <= 20, and two nulls return every row. Both ends are inclusive,
		// so (10L, 12L) matches ids 10, 11 and 12.
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>id IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchById(Long... values) {
		// Builds id IN (values). An empty argument list matches no rows, and ids that do not exist
		// are simply absent from the result rather than raising an error.
		return fetch(CUSTOM_FIELD_DEFINITIONS.ID, values);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public CustomFieldDefinitions fetchOneById(Long value) {
		// Returns null when no row has this id. jOOQ would throw TooManyRowsException if several
		// rows matched, which cannot happen while id is the table's key.
		return fetchOne(CUSTOM_FIELD_DEFINITIONS.ID, value);
	}

	/**
	 * Fetch a unique record that has <code>id = value</code>
	 */
	public Optional<CustomFieldDefinitions> fetchOptionalById(Long value) {
		// Performs the same lookup as fetchOneById, but a missing row gives Optional.empty()
		// instead of null.
		return fetchOptional(CUSTOM_FIELD_DEFINITIONS.ID, value);
	}

	/**
	 * Fetch records that have   <code>workspaceId BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
		// Equal bounds select a single workspace, so (1, 1) returns the same rows as
		// fetchByWorkspaceId(1).
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.WORKSPACE_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>workspaceId IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchByWorkspaceId(Integer... values) {
		// Passing several workspace ids, such as (1, 2), fetches definitions of both in one query,
		// and the result has no guaranteed order.
		return fetch(CUSTOM_FIELD_DEFINITIONS.WORKSPACE_ID, values);
	}

	/**
	 * Fetch records that have   <code>entityType BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfEntityType(String lowerInclusive, String upperInclusive) {
		// String bounds are compared by the database's text ordering and collation, not by Java's
		// String.compareTo. Case and accented letters may therefore fall inside or outside a range
		// differently than they would in memory.
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.ENTITY_TYPE, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>entityType IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchByEntityType(String... values) {
		return fetch(CUSTOM_FIELD_DEFINITIONS.ENTITY_TYPE, values);
	}

	/**
	 * Fetch records that have   <code>name BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
		// The upper bound is inclusive only for the exact string. With ("A", "B"), "B" matches but
		// "Ba" does not, since "Ba" sorts after "B".
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.NAME, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>name IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchByName(String... values) {
		// Matching is by exact equality under the database's collation, not by prefix or pattern.
		return fetch(CUSTOM_FIELD_DEFINITIONS.NAME, values);
	}

	/**
	 * Fetch records that have   <code>fieldType BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfFieldType(String lowerInclusive, String upperInclusive) {
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.FIELD_TYPE, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>fieldType IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchByFieldType(String... values) {
		return fetch(CUSTOM_FIELD_DEFINITIONS.FIELD_TYPE, values);
	}

	/**
	 * Fetch records that have   <code>fieldOrder BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfFieldOrder(Integer lowerInclusive, Integer upperInclusive) {
		// For example, (1, 3) returns definitions whose fieldOrder is 1, 2 or 3. The list is not
		// sorted by fieldOrder, because no ORDER BY is added.
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.FIELD_ORDER, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>fieldOrder IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchByFieldOrder(Integer... values) {
		return fetch(CUSTOM_FIELD_DEFINITIONS.FIELD_ORDER, values);
	}

	/**
	 * Fetch records that have   <code>numberFormat BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfNumberFormat(String lowerInclusive, String upperInclusive) {
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.NUMBER_FORMAT, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>numberFormat IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchByNumberFormat(String... values) {
		return fetch(CUSTOM_FIELD_DEFINITIONS.NUMBER_FORMAT, values);
	}

	/**
	 * Fetch records that have   <code>numberFormatLabel BETWEEN lowerInclusive
	 * AND upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfNumberFormatLabel(String lowerInclusive, String upperInclusive) {
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.NUMBER_FORMAT_LABEL, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>numberFormatLabel IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchByNumberFormatLabel(String... values) {
		return fetch(CUSTOM_FIELD_DEFINITIONS.NUMBER_FORMAT_LABEL, values);
	}

	/**
	 * Fetch records that have   <code>numberFormatLabelAfter BETWEEN
	 * lowerInclusive AND upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfNumberFormatLabelAfter(Boolean lowerInclusive, Boolean upperInclusive) {
		// With Boolean bounds, (false, true) spans both values and returns every row whose flag is
		// not null. (true, true) behaves like fetchByNumberFormatLabelAfter(true).
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.NUMBER_FORMAT_LABEL_AFTER, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>numberFormatLabelAfter IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchByNumberFormatLabelAfter(Boolean... values) {
		// Rows where numberFormatLabelAfter is SQL NULL are never returned, since IN does not
		// match NULL even when null is passed as a value.
		return fetch(CUSTOM_FIELD_DEFINITIONS.NUMBER_FORMAT_LABEL_AFTER, values);
	}

	/**
	 * Fetch records that have   <code>createdBy BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfCreatedBy(String lowerInclusive, String upperInclusive) {
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.CREATED_BY, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>createdBy IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchByCreatedBy(String... values) {
		return fetch(CUSTOM_FIELD_DEFINITIONS.CREATED_BY, values);
	}

	/**
	 * Fetch records that have   <code>createdAt BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
		// Both ends are inclusive. To cover one day, pass the day's start and the last instant
		// before the next midnight; passing the next midnight itself would also catch rows stamped
		// exactly then.
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.CREATED_AT, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>createdAt IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchByCreatedAt(OffsetDateTime... values) {
		// Finds a row only when its createdAt equals a given value exactly, to the column's stored
		// precision.
		return fetch(CUSTOM_FIELD_DEFINITIONS.CREATED_AT, values);
	}

	/**
	 * Fetch records that have   <code>updatedAt BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldDefinitions> fetchRangeOfUpdatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
		// A null lower bound turns this into updatedAt <= upperInclusive. Rows whose updatedAt is
		// NULL never match any range.
		return fetchRange(CUSTOM_FIELD_DEFINITIONS.UPDATED_AT, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>updatedAt IN (values)</code>
	 */
	public List<CustomFieldDefinitions> fetchByUpdatedAt(OffsetDateTime... values) {
		return fetch(CUSTOM_FIELD_DEFINITIONS.UPDATED_AT, values);
	}
}
