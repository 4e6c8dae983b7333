/*
 * Reads rows of the custom field values table through jOOQ and turns each matching record into a
 * CustomFieldValues object. Every finder passes one generated column constant and the caller's
 * values to an inherited DAOImpl helper. fetch builds an IN condition, fetchRange builds an
 * inclusive range, and fetchOne or fetchOptional expect at most one match. The inserts, updates
 * and deletes come from DAOImpl itself, which uses getId to find the key of a given object.
 * Queries run through the Configuration passed to the constructor or set later.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.CustomFieldValues;
import com.calvitra.documentstore.db.tables.records.CustomFieldValuesRecord;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

public class CustomFieldValuesDao extends DAOImpl<CustomFieldValuesRecord, CustomFieldValues, Long> {

    /**
     * Leaves the DAO without a Configuration, so one must be supplied through setConfiguration
     * before any query, because the inherited helpers run their SQL through it.
     */
    public CustomFieldValuesDao() {
        super(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES, CustomFieldValues.class);
    }

    public CustomFieldValuesDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES, CustomFieldValues.class, configuration);
    }

    /**
     * DAOImpl calls this to map an object to its primary key when deleting or checking existence,
     * so the object must carry the id of an existing row for those calls to act on it.
     */
    @Override
    public Long getId(CustomFieldValues object) {
        return object.getId();
    }

    /**
     * A null bound drops that side of the range: (10, null) means id >= 10, (null, 20) means id <=
     * 20, and with both null every row is fetched. (10, 20) returns ids 10 through 20 inclusive.
     */
    public List<CustomFieldValues> fetchRangeOfId(Long lowerInclusive, Long upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Matches ids in the given set: (1, 3) returns the rows with id 1 or 3, in no promised order.
     * An empty argument list returns an empty list.
     */
    public List<CustomFieldValues> fetchById(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.ID, values);
    }

    /**
     * Returns null when no row has this id. More than one match would raise TooManyRowsException,
     * which a primary key rules out.
     */
    public CustomFieldValues fetchOneById(Long value) {
        return fetchOne(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.ID, value);
    }

    public Optional<CustomFieldValues> fetchOptionalById(Long value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.ID, value);
    }

    public List<CustomFieldValues> fetchRangeOfFieldDefinitionId(Long lowerInclusive, Long upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.FIELD_DEFINITION_ID, lowerInclusive, upperInclusive);
    }

    public List<CustomFieldValues> fetchByFieldDefinitionId(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.FIELD_DEFINITION_ID, values);
    }

    /**
     * Strings are compared by the database's collation, so ("A", "C") includes "Bravo" but not
     * "Charlie", which sorts after "C".
     */
    public List<CustomFieldValues> fetchRangeOfEntityType(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.ENTITY_TYPE, lowerInclusive, upperInclusive);
    }

    public List<CustomFieldValues> fetchByEntityType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.ENTITY_TYPE, values);
    }

    public List<CustomFieldValues> fetchRangeOfEntityId(Long lowerInclusive, Long upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.ENTITY_ID, lowerInclusive, upperInclusive);
    }

    public List<CustomFieldValues> fetchByEntityId(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.ENTITY_ID, values);
    }

    public List<CustomFieldValues> fetchRangeOfTextValue(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.TEXT_VALUE, lowerInclusive, upperInclusive);
    }

    public List<CustomFieldValues> fetchByTextValue(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.TEXT_VALUE, values);
    }

    public List<CustomFieldValues> fetchRangeOfNumberValue(Long lowerInclusive, Long upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.NUMBER_VALUE, lowerInclusive, upperInclusive);
    }

    public List<CustomFieldValues> fetchByNumberValue(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.NUMBER_VALUE, values);
    }

    /**
     * Both dates are inclusive. Rows with a NULL date are never returned once either bound is
     * given.
     */
    public List<CustomFieldValues> fetchRangeOfDateValue(LocalDate lowerInclusive, LocalDate upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.DATE_VALUE, lowerInclusive, upperInclusive);
    }

    public List<CustomFieldValues> fetchByDateValue(LocalDate... values) {
        return fetch(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.DATE_VALUE, values);
    }

    public List<CustomFieldValues> fetchRangeOfYesNoValue(Boolean lowerInclusive, Boolean upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.YES_NO_VALUE, lowerInclusive, upperInclusive);
    }

    public List<CustomFieldValues> fetchByYesNoValue(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.CustomFieldValues.CUSTOM_FIELD_VALUES.YES_NO_VALUE, values);
    }
}
