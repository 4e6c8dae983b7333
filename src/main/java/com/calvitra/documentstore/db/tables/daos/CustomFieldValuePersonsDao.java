/*
 * Reads the CUSTOM_FIELD_VALUE_PERSONS table, whose rows are identified by the pair of valueId and
 * userId rather than a single id. DAOImpl's key type here is therefore Record2<Long, Integer>.
 * Lookups by either column return lists, since under a two-column key one valueId can pair with
 * many userIds and one userId with many valueIds.
 */
package com.calvitra.documentstore.db.tables.daos;

import static com.calvitra.documentstore.db.tables.CustomFieldValuePersons.CUSTOM_FIELD_VALUE_PERSONS;

import com.calvitra.documentstore.db.tables.pojos.CustomFieldValuePersons;
import com.calvitra.documentstore.db.tables.records.CustomFieldValuePersonsRecord;

import java.util.List;

import org.jooq.Configuration;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

/**
 * DAO for the custom field value persons table.
 */
public class CustomFieldValuePersonsDao extends DAOImpl<CustomFieldValuePersonsRecord, CustomFieldValuePersons, Record2<Long, Integer>> {

	/**
	 * Create a new CustomFieldValuePersonsDao without any configuration
	 */
	public CustomFieldValuePersonsDao() {
		super(CUSTOM_FIELD_VALUE_PERSONS, CustomFieldValuePersons.class);
	}

	/**
	 * Create a new CustomFieldValuePersonsDao with an attached configuration
	 */
	public CustomFieldValuePersonsDao(Configuration configuration) {
		super(CUSTOM_FIELD_VALUE_PERSONS, CustomFieldValuePersons.class, configuration);
	}

	@Override
	public Record2<Long, Integer> getId(CustomFieldValuePersons object) {
		// The values must follow the primary key's column order, valueId first and userId second,
		// because DAOImpl matches them to the key fields by position.
		return compositeKeyRecord(object.getValueId(), object.getUserId());
	}

	/**
	 * Fetch records that have   <code>valueId BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldValuePersons> fetchRangeOfValueId(Long lowerInclusive, Long upperInclusive) {
		return fetchRange(CUSTOM_FIELD_VALUE_PERSONS.VALUE_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>valueId IN (values)</code>
	 */
	public List<CustomFieldValuePersons> fetchByValueId(Long... values) {
		// Returns every row for the given value ids. For example, (3L) lists all users paired with
		// value 3, and no ids yields an empty list.
		return fetch(CUSTOM_FIELD_VALUE_PERSONS.VALUE_ID, values);
	}

	/**
	 * Fetch records that have  <code>userId BETWEEN lowerInclusive AND
	 * upperInclusive</code>
	 */
	public List<CustomFieldValuePersons> fetchRangeOfUserId(Integer lowerInclusive, Integer upperInclusive) {
		return fetchRange(CUSTOM_FIELD_VALUE_PERSONS.USER_ID, lowerInclusive, upperInclusive);
	}

	/**
	 * Fetch records that have <code>userId IN (values)</code>
	 */
	public List<CustomFieldValuePersons> fetchByUserId(Integer... values) {
		// Works across all values: (4) returns every row that pairs user 4 with any valueId.
		return fetch(CUSTOM_FIELD_VALUE_PERSONS.USER_ID, values);
	}
}
