/*
 * Reads rows of the shredding_report_cell_value table as ShreddingReportCellValue pojos through
 * jOOQ's DAOImpl, keyed by a Long id. Every finder passes one column constant of the generated
 * SHREDDING_REPORT_CELL_VALUE table, plus its arguments, to an inherited DAOImpl method.
 * fetchRange builds an inclusive BETWEEN, fetch builds an IN list, and fetchOne or fetchOptional
 * look up a single row. DAOImpl runs the query through the attached Configuration and turns each
 * record into a new pojo. Insert, update and delete are inherited too, and they rely on getId to
 * find a pojo's key.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReportCellValue;
import com.calvitra.documentstore.db.tables.records.ShreddingReportCellValueRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.impl.DAOImpl;

/**
 * The type arguments fix the record class, the pojo class and a Long key, so id arguments here
 * must be Long, while column, paragraph, sentence and cell ids are Integer.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes"})
public class ShreddingReportCellValueDao extends DAOImpl<ShreddingReportCellValueRecord, ShreddingReportCellValue, Long> {

    /**
     * Create a new ShreddingReportCellValueDao without any configuration
     */
    public ShreddingReportCellValueDao() {
        // The table constant and pojo class let DAOImpl map records to pojos; with no
        // Configuration, one must be set through setConfiguration before any fetch can reach a
        // database.
        super(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, ShreddingReportCellValue.class);
    }

    /**
     * Create a new ShreddingReportCellValueDao with an attached configuration
     */
    public ShreddingReportCellValueDao(Configuration configuration) {
        // The given Configuration supplies the connection and SQL dialect for every query this DAO
        // runs.
        super(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE, ShreddingReportCellValue.class, configuration);
    }

    // DAOImpl calls this to get a pojo's key when it acts on whole objects, such as deleting given
    // pojos or checking that they exist, so it must return the id column's value.
    @Override
    public Long getId(ShreddingReportCellValue object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportCellValue> fetchRangeOfId(Long lowerInclusive, Long upperInclusive) {
        // Both ends are included: fetchRangeOfId(10L, 12L) returns the rows with id 10, 11 and 12,
        // in no set order since no ORDER BY is added.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<ShreddingReportCellValue> fetchById(Long... values) {
        // All values go into one IN list, so fetchById(5L, 5L, 9L) yields at most two rows, one
        // for 5 and one for 9.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public ShreddingReportCellValue fetchOneById(Long value) {
        // Returns null when no row has this id.
        return fetchOne(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<ShreddingReportCellValue> fetchOptionalById(Long value) {
        // Same lookup as fetchOneById, but a missing row gives an empty Optional instead of null.
        return fetchOptional(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.ID, value);
    }

    /**
     * Fetch records that have <code>column_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportCellValue> fetchRangeOfColumnId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.COLUMN_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>column_id IN (values)</code>
     */
    public List<ShreddingReportCellValue> fetchByColumnId(Integer... values) {
        // Many cell values can share one column_id, so one argument may bring back many rows.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.COLUMN_ID, values);
    }

    /**
     * Fetch records that have <code>paragraph_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportCellValue> fetchRangeOfParagraphId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>paragraph_id IN (values)</code>
     */
    public List<ShreddingReportCellValue> fetchByParagraphId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.PARAGRAPH_ID, values);
    }

    /**
     * Fetch records that have <code>sentence_start BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportCellValue> fetchRangeOfSentenceStart(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.SENTENCE_START, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>sentence_start IN (values)</code>
     */
    public List<ShreddingReportCellValue> fetchBySentenceStart(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.SENTENCE_START, values);
    }

    /**
     * Fetch records that have <code>value BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportCellValue> fetchRangeOfValue(JSONB lowerInclusive, JSONB upperInclusive) {
        // BETWEEN on this JSONB column is evaluated by the database, so the bounds compare by its
        // ordering of stored JSON values, not by any Java comparison.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.VALUE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>value IN (values)</code>
     */
    public List<ShreddingReportCellValue> fetchByValue(JSONB... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.VALUE, values);
    }

    /**
     * Fetch records that have <code>updated_by BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportCellValue> fetchRangeOfUpdatedBy(String lowerInclusive, String upperInclusive) {
        // String bounds compare by the database's collation: fetchRangeOfUpdatedBy("a", "c")
        // includes "b" but not "cz", which sorts after "c".
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.UPDATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>updated_by IN (values)</code>
     */
    public List<ShreddingReportCellValue> fetchByUpdatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.UPDATED_BY, values);
    }

    /**
     * Fetch records that have <code>updated_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportCellValue> fetchRangeOfUpdatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Both OffsetDateTime bounds are included, so a row stamped exactly at upperInclusive is
        // returned.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.UPDATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>updated_at IN (values)</code>
     */
    public List<ShreddingReportCellValue> fetchByUpdatedAt(OffsetDateTime... values) {
        // IN needs exact equality, so a timestamp that differs by a fraction of a second does not
        // match; fetchRangeOfUpdatedAt covers windows.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.UPDATED_AT, values);
    }

    /**
     * Fetch records that have <code>cell_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingReportCellValue> fetchRangeOfCellId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.CELL_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>cell_id IN (values)</code>
     */
    public List<ShreddingReportCellValue> fetchByCellId(Integer... values) {
        // Several rows may share one cell_id, so each argument can match more than one row.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportCellValue.SHREDDING_REPORT_CELL_VALUE.CELL_ID, values);
    }
}
