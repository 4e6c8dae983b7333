/*
 * Maps rows of the shredding_report_paragraph table to ShreddingReportParagraph pojos through
 * jOOQ's DAOImpl, which runs every query. Each method here only picks a column constant of the
 * table and hands it, with the caller's values, to an inherited fetchRange, fetch, fetchOne or
 * fetchOptional. Range methods become BETWEEN, list methods become IN, and the two id lookups
 * expect at most one row. All queries run against the Configuration attached to the DAO, so one
 * built without a Configuration needs one attached before its first fetch.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.documentstore.db.tables.records.ShreddingReportParagraphRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.impl.DAOImpl;

/**
 * The Integer type argument is the key type: it must match what getId returns, and it is the type
 * that inherited key calls such as findById and deleteById accept.
 */
public class ShreddingReportParagraphDao extends DAOImpl<ShreddingReportParagraphRecord, ShreddingReportParagraph, Integer> {

    /**
     * Create a new ShreddingReportParagraphDao without any configuration
     */
    public ShreddingReportParagraphDao() {
        // Passes the table to select from and the pojo class to map rows into. No Configuration is
        // set, so setConfiguration must be called before any query runs.
        super(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH, com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph.class);
    }

    /**
     * Create a new ShreddingReportParagraphDao with an attached configuration
     */
    public ShreddingReportParagraphDao(Configuration configuration) {
        // Same table and pojo class, plus the Configuration that supplies the connection and SQL
        // dialect for every query this DAO issues.
        super(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH, com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph.class, configuration);
    }

    /**
     * DAOImpl reads a pojo's key through this method, so the key of a paragraph is its id field.
     */
    @Override
    public Integer getId(ShreddingReportParagraph object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportParagraph> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Both bounds are inclusive: fetchRangeOfId(10, 12) returns the rows with id 10, 11 and
        // 12. The query does not promise any order for them.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<ShreddingReportParagraph> fetchById(Integer... values) {
        // An empty values array gives an empty IN list. jOOQ renders that as a condition that
        // matches nothing, so the result is an empty list rather than every row.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public ShreddingReportParagraph fetchOneById(Integer value) {
        // Returns null when no row has this id. If more than one row matches, jOOQ throws rather
        // than picking one.
        return fetchOne(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<ShreddingReportParagraph> fetchOptionalById(Integer value) {
        // Same lookup as fetchOneById, but an absent row comes back as Optional.empty() instead of
        // null.
        return fetchOptional(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.ID, value);
    }

    /**
     * Fetch records that have <code>shredding_report_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportParagraph> fetchRangeOfShreddingReportId(Integer lowerInclusive, Integer upperInclusive) {
        // fetchRangeOfShreddingReportId(5, 5) returns all paragraphs of report 5 alone.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>shredding_report_id IN (values)</code>
     */
    public List<ShreddingReportParagraph> fetchByShreddingReportId(Integer... values) {
        // Returns the paragraphs of several reports mixed in one list. For example, (5, 9) returns
        // those of reports 5 and 9 together, so a caller must group them by report id itself.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.SHREDDING_REPORT_ID, values);
    }

    /**
     * Fetch records that have <code>stats BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportParagraph> fetchRangeOfStats(JSONB lowerInclusive, JSONB upperInclusive) {
        // BETWEEN on the JSONB stats column compares whole JSON values by the database's ordering
        // for that type, not by any single figure inside them.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.STATS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>stats IN (values)</code>
     */
    public List<ShreddingReportParagraph> fetchByStats(JSONB... values) {
        // Matches only rows whose stored JSONB equals one of the given values as a whole.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.STATS, values);
    }

    /**
     * Fetch records that have <code>table_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportParagraph> fetchRangeOfTableId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.TABLE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>table_id IN (values)</code>
     */
    public List<ShreddingReportParagraph> fetchByTableId(Integer... values) {
        // A null among the values never matches a row whose table_id is NULL, because SQL IN tests
        // with equality.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.TABLE_ID, values);
    }

    /**
     * Fetch records that have <code>table_row_index BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportParagraph> fetchRangeOfTableRowIndex(Integer lowerInclusive, Integer upperInclusive) {
        // fetchRangeOfTableRowIndex(2, 4) returns rows with table_row_index 2, 3 or 4 from every
        // report and table. Narrow the result further when only one table is wanted.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.TABLE_ROW_INDEX, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>table_row_index IN (values)</code>
     */
    public List<ShreddingReportParagraph> fetchByTableRowIndex(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.TABLE_ROW_INDEX, values);
    }

    /**
     * Fetch records that have <code>table_cell_index BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportParagraph> fetchRangeOfTableCellIndex(Integer lowerInclusive, Integer upperInclusive) {
        // The bounds are not checked against each other. With lowerInclusive greater than
        // upperInclusive, BETWEEN matches no row and the list is empty.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.TABLE_CELL_INDEX, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>table_cell_index IN (values)</code>
     */
    public List<ShreddingReportParagraph> fetchByTableCellIndex(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.TABLE_CELL_INDEX, values);
    }

    /**
     * Fetch records that have <code>index BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportParagraph> fetchRangeOfIndex(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.INDEX, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>index IN (values)</code>
     */
    public List<ShreddingReportParagraph> fetchByIndex(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.INDEX, values);
    }

    /**
     * Fetch records that have <code>word_count BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportParagraph> fetchRangeOfWordCount(Integer lowerInclusive, Integer upperInclusive) {
        // fetchRangeOfWordCount(1, 50) returns paragraphs with 1 to 50 words. A row whose
        // word_count is NULL falls inside no range.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.WORD_COUNT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>word_count IN (values)</code>
     */
    public List<ShreddingReportParagraph> fetchByWordCount(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.WORD_COUNT, values);
    }

    /**
     * Fetch records that have <code>sentence_count BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportParagraph> fetchRangeOfSentenceCount(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.SENTENCE_COUNT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>sentence_count IN (values)</code>
     */
    public List<ShreddingReportParagraph> fetchBySentenceCount(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.SENTENCE_COUNT, values);
    }

    /**
     * Fetch records that have <code>table_cell_span BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingReportParagraph> fetchRangeOfTableCellSpan(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.TABLE_CELL_SPAN, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>table_cell_span IN (values)</code>
     */
    public List<ShreddingReportParagraph> fetchByTableCellSpan(Integer... values) {
        // Each call runs its own select, and nothing is cached between calls.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportParagraph.SHREDDING_REPORT_PARAGRAPH.TABLE_CELL_SPAN, values);
    }
}
