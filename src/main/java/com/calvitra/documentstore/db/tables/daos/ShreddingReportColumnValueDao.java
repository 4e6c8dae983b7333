/*
 * Reads shredding_report_column_value rows as ShreddingReportColumnValue pojos through jOOQ's
 * DAOImpl, keyed by an Integer id. Each finder passes one column of the generated
 * SHREDDING_REPORT_COLUMN_VALUE table to an inherited DAOImpl call. fetchRange builds an inclusive
 * BETWEEN, fetch builds an IN list, and fetchOne or fetchOptional match the key. The query runs
 * through the attached Configuration, and every record becomes a new pojo. Inherited writes depend
 * on getId to read a pojo's key.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReportColumnValue;
import com.calvitra.documentstore.db.tables.records.ShreddingReportColumnValueRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes"})
public class ShreddingReportColumnValueDao extends DAOImpl<ShreddingReportColumnValueRecord, ShreddingReportColumnValue, Integer> {

    /**
     * Create a new ShreddingReportColumnValueDao without any configuration
     */
    public ShreddingReportColumnValueDao() {
        // With no Configuration, setConfiguration must be called before any fetch can reach a
        // database.
        super(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE, ShreddingReportColumnValue.class);
    }

    /**
     * Create a new ShreddingReportColumnValueDao with an attached configuration
     */
    public ShreddingReportColumnValueDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE, ShreddingReportColumnValue.class, configuration);
    }

    // DAOImpl calls this to key whole-pojo operations such as delete and exists, so it must return
    // the id column.
    @Override
    public Integer getId(ShreddingReportColumnValue object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumnValue> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Both bounds are included: (7, 9) returns ids 7, 8 and 9 where present.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<ShreddingReportColumnValue> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public ShreddingReportColumnValue fetchOneById(Integer value) {
        // Returns null when no row has this id.
        return fetchOne(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<ShreddingReportColumnValue> fetchOptionalById(Integer value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.ID, value);
    }

    /**
     * Fetch records that have <code>column_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumnValue> fetchRangeOfColumnId(Integer lowerInclusive, Integer upperInclusive) {
        // Returns the values of every column whose id lies in the range, so (3, 4) mixes the
        // values of columns 3 and 4 in one unsorted list.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.COLUMN_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>column_id IN (values)</code>
     */
    public List<ShreddingReportColumnValue> fetchByColumnId(Integer... values) {
        // Values of several columns come back in one list, not grouped by column.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.COLUMN_ID, values);
    }

    /**
     * Fetch records that have <code>value BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumnValue> fetchRangeOfValue(String lowerInclusive, String upperInclusive) {
        // value is text here, unlike the JSONB value of cell values, so ranges are lexical:
        // fetchRangeOfValue("1", "5") includes "10" and "42".
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.VALUE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>value IN (values)</code>
     */
    public List<ShreddingReportColumnValue> fetchByValue(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.VALUE, values);
    }

    /**
     * Fetch records that have <code>color BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumnValue> fetchRangeOfColor(String lowerInclusive, String upperInclusive) {
        // color is compared as a string under the database collation, not as a colour.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.COLOR, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>color IN (values)</code>
     */
    public List<ShreddingReportColumnValue> fetchByColor(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.COLOR, values);
    }

    /**
     * Fetch records that have <code>position BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportColumnValue> fetchRangeOfPosition(Integer lowerInclusive, Integer upperInclusive) {
        // No column condition is added, so a position range returns values from every column at
        // once.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.POSITION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>position IN (values)</code>
     */
    public List<ShreddingReportColumnValue> fetchByPosition(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportColumnValue.SHREDDING_REPORT_COLUMN_VALUE.POSITION, values);
    }
}
