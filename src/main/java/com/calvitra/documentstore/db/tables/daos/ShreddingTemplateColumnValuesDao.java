/*
 * Maps rows of the shredding_template_column_values table to ShreddingTemplateColumnValues pojos
 * by handing each column constant and the caller's values to jOOQ DAOImpl's inherited fetch
 * methods. Its own id column is the key: getId returns it, and the single-row lookups use it.
 * column_id, value, color and position have only inclusive range and IN queries. Every query uses
 * the Configuration attached to the DAO, so the no-argument form needs one attached before use.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.ShreddingTemplateColumnValues;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateColumnValuesRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * Integer is the key type, matching the id that getId returns.
 */
public class ShreddingTemplateColumnValuesDao extends DAOImpl<ShreddingTemplateColumnValuesRecord, ShreddingTemplateColumnValues, Integer> {

    /**
     * Create a new ShreddingTemplateColumnValuesDao without any configuration
     */
    public ShreddingTemplateColumnValuesDao() {
        // No Configuration is set here, so querying before setConfiguration is called cannot reach
        // a database.
        super(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES, com.calvitra.documentstore.db.tables.pojos.ShreddingTemplateColumnValues.class);
    }

    /**
     * Create a new ShreddingTemplateColumnValuesDao with an attached configuration
     */
    public ShreddingTemplateColumnValuesDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES, com.calvitra.documentstore.db.tables.pojos.ShreddingTemplateColumnValues.class, configuration);
    }

    /**
     * The key DAOImpl takes from a pojo is its id, which is what inherited calls such as findById
     * and deleteById match on.
     */
    @Override
    public Integer getId(ShreddingTemplateColumnValues object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplateColumnValues> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Inclusive at both ends: fetchRangeOfId(1, 3) returns rows with id 1, 2 and 3.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<ShreddingTemplateColumnValues> fetchById(Integer... values) {
        // With no values the IN list is empty, and jOOQ then matches no rows and returns an empty
        // list.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public ShreddingTemplateColumnValues fetchOneById(Integer value) {
        // Returns null when the id is absent. If more than one row matches, jOOQ throws.
        return fetchOne(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<ShreddingTemplateColumnValues> fetchOptionalById(Integer value) {
        // Same lookup as fetchOneById, with an absent row given as Optional.empty().
        return fetchOptional(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.ID, value);
    }

    /**
     * Fetch records that have <code>column_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplateColumnValues> fetchRangeOfColumnId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.COLUMN_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>column_id IN (values)</code>
     */
    public List<ShreddingTemplateColumnValues> fetchByColumnId(Integer... values) {
        // fetchByColumnId(4, 6) returns the values of columns 4 and 6 in one unordered list.
        // Callers split them by column_id themselves.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.COLUMN_ID, values);
    }

    /**
     * Fetch records that have <code>value BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplateColumnValues> fetchRangeOfValue(String lowerInclusive, String upperInclusive) {
        // String BETWEEN uses the database collation order, so ("a", "c") includes "b" but not
        // "cat".
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.VALUE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>value IN (values)</code>
     */
    public List<ShreddingTemplateColumnValues> fetchByValue(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.VALUE, values);
    }

    /**
     * Fetch records that have <code>color BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplateColumnValues> fetchRangeOfColor(String lowerInclusive, String upperInclusive) {
        // color is compared as plain text in collation order, with no meaning given to its
        // contents.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.COLOR, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>color IN (values)</code>
     */
    public List<ShreddingTemplateColumnValues> fetchByColor(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.COLOR, values);
    }

    /**
     * Fetch records that have <code>position BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplateColumnValues> fetchRangeOfPosition(Integer lowerInclusive, Integer upperInclusive) {
        // fetchRangeOfPosition(0, 2) returns rows at positions 0, 1 and 2 across all columns. Rows
        // come back in no guaranteed order, so sort by position when order matters.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.POSITION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>position IN (values)</code>
     */
    public List<ShreddingTemplateColumnValues> fetchByPosition(Integer... values) {
        // A null among the values never matches a row whose position is NULL.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateColumnValues.SHREDDING_TEMPLATE_COLUMN_VALUES.POSITION, values);
    }
}
