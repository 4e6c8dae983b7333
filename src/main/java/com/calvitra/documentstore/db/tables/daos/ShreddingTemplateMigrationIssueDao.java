/*
 * Reads rows of the SHREDDING_TEMPLATE_MIGRATION_ISSUE table as ShreddingTemplateMigrationIssue
 * pojos through jOOQ's DAOImpl. The table is keyed by a Long id, while shredding_report_id is an
 * Integer, so the two lookups take different argument types. Each finder hands one generated field
 * and the caller's values to an inherited helper that runs a single SELECT with an inclusive
 * BETWEEN, an IN or an equality filter. The connection comes from the attached Configuration, and
 * each row becomes a new pojo in database order.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.ShreddingTemplateMigrationIssue;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplateMigrationIssueRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * The key type here is Long rather than Integer, so findById, deleteById and getId all work with
 * Long values.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ShreddingTemplateMigrationIssueDao extends DAOImpl<ShreddingTemplateMigrationIssueRecord, ShreddingTemplateMigrationIssue, Long> {

    /**
     * Create a new ShreddingTemplateMigrationIssueDao without any configuration
     */
    public ShreddingTemplateMigrationIssueDao() {
        // A Configuration must be attached through setConfiguration before any finder can run
        // against a database.
        super(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE, ShreddingTemplateMigrationIssue.class);
    }

    /**
     * Create a new ShreddingTemplateMigrationIssueDao with an attached configuration
     */
    public ShreddingTemplateMigrationIssueDao(Configuration configuration) {
        // All queries use the connection and dialect supplied by this Configuration.
        super(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE, ShreddingTemplateMigrationIssue.class, configuration);
    }

    // Returns the pojo's Long id. It is null for an issue not yet stored, and a null pojo throws
    // NullPointerException.
    @Override
    public Long getId(ShreddingTemplateMigrationIssue object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchRangeOfId(Long lowerInclusive, Long upperInclusive) {
        // The Long bounds are inclusive, and a null bound removes that side of the filter, so
        // (100L, null) means id >= 100.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchById(Long... values) {
        // Missing ids are skipped, so the list can be shorter than values.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public ShreddingTemplateMigrationIssue fetchOneById(Long value) {
        // Returns null when absent, and throws TooManyRowsException if more than one row matches.
        return fetchOne(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<ShreddingTemplateMigrationIssue> fetchOptionalById(Long value) {
        // Same lookup as fetchOneById, with absence returned as Optional.empty().
        return fetchOptional(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.ID, value);
    }

    /**
     * Fetch records that have <code>shredding_report_id BETWEEN
     * lowerInclusive AND upperInclusive</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchRangeOfShreddingReportId(Integer lowerInclusive, Integer upperInclusive) {
        // Takes Integer bounds, matching the Integer type of shredding_report_id. (8, 8) returns
        // every issue logged for report 8.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.SHREDDING_REPORT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>shredding_report_id IN (values)</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchByShreddingReportId(Integer... values) {
        // Gathers the issues of several reports in one query, with no ordering by report or time.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.SHREDDING_REPORT_ID, values);
    }

    /**
     * Fetch records that have <code>migration BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchRangeOfMigration(String lowerInclusive, String upperInclusive) {
        // migration values are compared as text under the database collation.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.MIGRATION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>migration IN (values)</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchByMigration(String... values) {
        // Matches whole migration strings exactly.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.MIGRATION, values);
    }

    /**
     * Fetch records that have <code>reason BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchRangeOfReason(String lowerInclusive, String upperInclusive) {
        // The reason text is compared by collation order, so this range is rarely meaningful for
        // free text.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.REASON, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>reason IN (values)</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchByReason(String... values) {
        // Matches only reasons identical to one of the values; fragments of a reason find nothing.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.REASON, values);
    }

    /**
     * Fetch records that have <code>sql_state BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchRangeOfSqlState(String lowerInclusive, String upperInclusive) {
        // Codes of equal length compare character by character, so ("23000", "23999") covers every
        // five-character code starting with 23.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.SQL_STATE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>sql_state IN (values)</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchBySqlState(String... values) {
        // Rows with a null sql_state are never returned.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.SQL_STATE, values);
    }

    /**
     * Fetch records that have <code>logged_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchRangeOfLoggedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Both bounds are inclusive, so a day taken as (midnight, next midnight) also includes
        // issues logged exactly at the next midnight.
        return fetchRange(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.LOGGED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>logged_at IN (values)</code>
     */
    public List<ShreddingTemplateMigrationIssue> fetchByLoggedAt(OffsetDateTime... values) {
        // Returns only rows whose logged_at equals one of the given timestamps exactly.
        return fetch(com.calvitra.documentstore.db.tables.ShreddingTemplateMigrationIssue.SHREDDING_TEMPLATE_MIGRATION_ISSUE.LOGGED_AT, values);
    }
}
