/*
 * Maps rows of the shredding_report_template table to ShreddingReportTemplate pojos with the same
 * DAOImpl delegation: every method passes a column constant and the caller's values to an
 * inherited range, IN or single-row fetch. Unlike a table with its own id column, this one is
 * keyed by shredding_report_id. getId returns it and the single-row lookups use it, so key-based
 * calls take a report id. Both the table class and the pojo are named ShreddingReportTemplate, so
 * each is written with its full package name and only the record class is imported. The other
 * columns have only range and IN queries.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.records.ShreddingReportTemplateRecord;

import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * The Integer key type here stands for shredding_report_id, matching what getId returns.
 */
public class ShreddingReportTemplateDao extends DAOImpl<ShreddingReportTemplateRecord, com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate, Integer> {

    /**
     * Create a new ShreddingReportTemplateDao without any configuration
     */
    public ShreddingReportTemplateDao() {
        // Built without a Configuration, so one has to be attached with setConfiguration before
        // any query runs.
        super(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE, com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate.class);
    }

    /**
     * Create a new ShreddingReportTemplateDao with an attached configuration
     */
    public ShreddingReportTemplateDao(Configuration configuration) {
        // The given Configuration supplies the connection and dialect for all of this DAO's
        // queries.
        super(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE, com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate.class, configuration);
    }

    /**
     * The key DAOImpl reads from a pojo is its shredding report id. So findById(7) or
     * deleteById(7) acts on the template row of report 7, not on a row numbered 7 in some other
     * sense.
     */
    @Override
    public Integer getId(com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate object) {
        return object.getShreddingReportId();
    }

    /**
     * Fetch records that have <code>shredding_report_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchRangeOfShreddingReportId(Integer lowerInclusive, Integer upperInclusive) {
        // Inclusive at both ends: fetchRangeOfShreddingReportId(3, 5) returns the rows for reports
        // 3, 4 and 5 that exist.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>shredding_report_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchByShreddingReportId(Integer... values) {
        // Repeating a value does not repeat results. fetchByShreddingReportId(3, 3) returns report
        // 3's row once, because IN only tests membership.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID, values);
    }

    /**
     * Fetch a unique record that has <code>shredding_report_id = value</code>
     */
    public com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate fetchOneByShreddingReportId(Integer value) {
        // Returns null when the report has no template row. If more than one row matches, jOOQ
        // throws rather than choosing one.
        return fetchOne(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID, value);
    }

    /**
     * Fetch a unique record that has <code>shredding_report_id = value</code>
     */
    public Optional<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchOptionalByShreddingReportId(Integer value) {
        // Same lookup as fetchOneByShreddingReportId, but no row gives Optional.empty() instead of
        // null.
        return fetchOptional(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID, value);
    }

    /**
     * Fetch records that have <code>template_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchRangeOfTemplateId(Integer lowerInclusive, Integer upperInclusive) {
        // fetchRangeOfTemplateId(1, 3) returns every row whose template_id is 1, 2 or 3, whichever
        // report it belongs to.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.TEMPLATE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>template_id IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchByTemplateId(Integer... values) {
        // A null among the values never matches a row whose template_id is NULL, since IN compares
        // with equality.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.TEMPLATE_ID, values);
    }

    /**
     * Fetch records that have <code>template_name BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchRangeOfTemplateName(String lowerInclusive, String upperInclusive) {
        // Strings are compared in the database's collation order. ("A", "C") includes "Budget" but
        // not "Cover", because "Cover" sorts after "C".
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>template_name IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchByTemplateName(String... values) {
        // IN compares whole names for equality, so a value does not match a longer name that
        // merely begins with it.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME, values);
    }

    /**
     * Fetch records that have <code>page_hidden BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchRangeOfPageHidden(Boolean lowerInclusive, Boolean upperInclusive) {
        // SQL orders false before true. So (false, true) returns every row whose page_hidden is
        // not NULL, and (true, false) returns none.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.PAGE_HIDDEN, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>page_hidden IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchByPageHidden(Boolean... values) {
        // fetchByPageHidden(true) returns only rows stored as true. Rows holding NULL match
        // neither true nor false.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.PAGE_HIDDEN, values);
    }

    /**
     * Fetch records that have <code>para_hidden BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchRangeOfParaHidden(Boolean lowerInclusive, Boolean upperInclusive) {
        // Follows the same false-before-true ordering as the page_hidden range.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.PARA_HIDDEN, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>para_hidden IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchByParaHidden(Boolean... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.PARA_HIDDEN, values);
    }

    /**
     * Fetch records that have <code>page_width BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchRangeOfPageWidth(Integer lowerInclusive, Integer upperInclusive) {
        // fetchRangeOfPageWidth(500, 800) returns rows whose page_width is from 500 to 800
        // inclusive. Reversed bounds match nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.PAGE_WIDTH, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>page_width IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchByPageWidth(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.PAGE_WIDTH, values);
    }

    /**
     * Fetch records that have <code>para_width BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchRangeOfParaWidth(Integer lowerInclusive, Integer upperInclusive) {
        // Like the other width ranges, a NULL para_width lies outside every range.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.PARA_WIDTH, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>para_width IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchByParaWidth(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.PARA_WIDTH, values);
    }

    /**
     * Fetch records that have <code>content_width BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchRangeOfContentWidth(Integer lowerInclusive, Integer upperInclusive) {
        // Inclusive range on content_width, with the same rules as the other width columns.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.CONTENT_WIDTH, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>content_width IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchByContentWidth(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.CONTENT_WIDTH, values);
    }

    /**
     * Fetch records that have <code>is_template_edited BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchRangeOfIsTemplateEdited(Boolean lowerInclusive, Boolean upperInclusive) {
        // Boolean BETWEEN on is_template_edited: (true, true) is equivalent to
        // fetchByIsTemplateEdited(true).
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.IS_TEMPLATE_EDITED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>is_template_edited IN (values)</code>
     */
    public List<com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate> fetchByIsTemplateEdited(Boolean... values) {
        // Passing both true and false returns every row except those whose is_template_edited is
        // NULL.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE.IS_TEMPLATE_EDITED, values);
    }
}
