/*
 * Reads the CUSTOM_FIELD_VALUE_SELECTIONS table, where a row is identified by the pair of valueId
 * and optionId. DAOImpl is therefore keyed by a Record2<Long, Long>. Finders on either column
 * return lists, because under the two-column key each id can appear in many rows. As with the
 * other DAOs, a configuration must be attached before any fetch runs.
 */
package com.calvitra.documentstore.db.tables.daos;

import static com.calvitra.documentstore.db.tables.CustomFieldValueSelections.CUSTOM_FIELD_VALUE_SELECTIONS;

import com.calvitra.documentstore.db.tables.pojos.CustomFieldValueSelections;
import com.calvitra.documentstore.db.tables.records.CustomFieldValueSelectionsRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

/**
 * DAO for the custom field value selections table.
 */
public class CustomFieldValueSelectionsDao extends DAOImpl<CustomFieldValueSelectionsRecord, CustomFieldValueSelections, Record2<Long, Long>> {

	/**
	 * Create a new CustomFieldValueSelectionsDao without any configuration
	 */
	public CustomFieldValueSelectionsDao() {
		super(CUSTOM_FIELD_VALUE_SELECTIONS, CustomFieldValueSelections.class);
	}

	/**
	 * Create a new CustomFieldValueSelectionsDao with an attached configuration
	 */
	public CustomFieldValueSelectionsDao(Configuration configuration) {
		super(CUSTOM_FIELD_VALUE_SELECTIONS, CustomFieldValueSelections.class, configuration);
	}

	@Override
	public Record2<Long, Long> getId(CustomFieldValueSelections object) {
		// Both parts are Long, so the types cannot catch a swap. The order must stay valueId then
		// optionId to match the key's column order, which DAOImpl relies on by position.
		return compositeKeyRecord(object.getValueId(), object.getOptionId());
	}

	/**
	 * Fetch records that have  <code>valueId BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldValueSelections> fetchRangeOfValueId(Long lowerInclusive, Long upperInclusive) {
		return fetchRange(CUSTOM_FIELD_VALUE_SELECTIONS.VALUE_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>valueId IN (values)</code>
	 */
	public List<CustomFieldValueSelections> fetchByValueId(Long... values) {
		// Returns all selected options for the given values. For example, (3L) returns one row per
		// option chosen for value 3.
		return fetch(CUSTOM_FIELD_VALUE_SELECTIONS.VALUE_ID, values);
	}

	/**
	 * Fetch records that have <code>optionId BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldValueSelections> fetchRangeOfOptionId(Long lowerInclusive, Long upperInclusive) {
		return fetchRange(CUSTOM_FIELD_VALUE_SELECTIONS.OPTION_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>optionId IN (values)</code>
	 */
	public List<CustomFieldValueSelections> fetchByOptionId(Long... values) {
		// Searches the other side of the pair: (9L) returns every row that refers to option 9,
		// across all values.
		return fetch(CUSTOM_FIELD_VALUE_SELECTIONS.OPTION_ID, values);
	}
}
