/*
 * Gives typed read access to the ACRONYM_REPORT table and returns AcronymReport pojos keyed by an
 * Integer id. Each finder names one table column and hands it to DAOImpl: range finders become
 * inclusive BETWEEN queries, varargs finders become IN lists, and the id finders return a single
 * row. Writes are inherited from DAOImpl and locate their row through getId. The class holds no
 * state of its own, so a Configuration must be supplied at construction or set later before any
 * query runs.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.AcronymReport;
import com.calvitra.documentstore.db.tables.records.AcronymReportRecord;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.impl.DAOImpl;

/**
 * The three type parameters tie AcronymReportRecord rows to AcronymReport pojos and fix the key
 * type to Integer, which getId must return.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AcronymReportDao extends DAOImpl<AcronymReportRecord, AcronymReport, Integer> {

    /**
     * Create a new AcronymReportDao without any configuration
     */
    public AcronymReportDao() {
        // Creates the DAO with no configuration, so one has to be set before the first finder is
        // called.
        super(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT, com.calvitra.documentstore.db.tables.pojos.AcronymReport.class);
    }

    /**
     * Create a new AcronymReportDao with an attached configuration
     */
    public AcronymReportDao(Configuration configuration) {
        // Every query this DAO runs uses the connection and dialect from the given configuration.
        super(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT, com.calvitra.documentstore.db.tables.pojos.AcronymReport.class, configuration);
    }

    @Override
    public Integer getId(AcronymReport object) {
        // DAOImpl uses the returned key to target the row in update, delete and exists calls made
        // with a pojo.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymReport> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // fetchRangeOfId(10, 12) returns the rows with ids 10, 11 and 12 that exist, so there are
        // fewer when ids are missing.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<AcronymReport> fetchById(Integer... values) {
        // Calling this with several ids returns every matching row in one query. Ids with no row
        // are skipped rather than reported.
        return fetch(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public AcronymReport fetchOneById(Integer value) {
        // Returns null when no report has this id, so callers must check before using the result.
        return fetchOne(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<AcronymReport> fetchOptionalById(Integer value) {
        // Reports a missing id as an empty Optional instead of null.
        return fetchOptional(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.ID, value);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymReport> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<AcronymReport> fetchByName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.NAME, values);
    }

    /**
     * Fetch records that have <code>created_date BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<AcronymReport> fetchRangeOfCreatedDate(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // Both ends are inclusive. A report created exactly at the upper bound is returned, and it
        // is returned again by a range that starts at that instant.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.CREATED_DATE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_date IN (values)</code>
     */
    public List<AcronymReport> fetchByCreatedDate(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.CREATED_DATE, values);
    }

    /**
     * Fetch records that have <code>created_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymReport> fetchRangeOfCreatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.CREATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_by IN (values)</code>
     */
    public List<AcronymReport> fetchByCreatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.CREATED_BY, values);
    }

    /**
     * Fetch records that have <code>status BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymReport> fetchRangeOfStatus(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.STATUS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>status IN (values)</code>
     */
    public List<AcronymReport> fetchByStatus(String... values) {
        // Status values match only as stored, so callers must use the same spelling the rows hold.
        // Passing several values, such as fetchByStatus(s1, s2), returns rows holding either one.
        return fetch(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.STATUS, values);
    }

    /**
     * Fetch records that have <code>nextgen_document_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymReport> fetchRangeOfNextgenDocumentId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.NEXTGEN_DOCUMENT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>nextgen_document_id IN (values)</code>
     */
    public List<AcronymReport> fetchByNextgenDocumentId(Integer... values) {
        // Returns a list because this column is not the key that getId reads, so any number of
        // reports can match one document id.
        return fetch(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.NEXTGEN_DOCUMENT_ID, values);
    }

    /**
     * Fetch records that have <code>acronym_results BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymReport> fetchRangeOfAcronymResults(JSONB lowerInclusive, JSONB upperInclusive) {
        // The bounds are JSONB documents, so rows are compared by the database's ordering for
        // JSONB, not by any single field inside the results.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.ACRONYM_RESULTS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>acronym_results IN (values)</code>
     */
    public List<AcronymReport> fetchByAcronymResults(JSONB... values) {
        // A row matches only when its whole acronym_results document equals one of the given
        // values.
        return fetch(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.ACRONYM_RESULTS, values);
    }

    /**
     * Fetch records that have <code>locked BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymReport> fetchRangeOfLocked(Boolean lowerInclusive, Boolean upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.LOCKED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>locked IN (values)</code>
     */
    public List<AcronymReport> fetchByLocked(Boolean... values) {
        // A NULL in locked matches neither fetchByLocked(true) nor fetchByLocked(false).
        return fetch(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.LOCKED, values);
    }

    /**
     * Fetch records that have <code>updated_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymReport> fetchRangeOfUpdatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.UPDATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>updated_by IN (values)</code>
     */
    public List<AcronymReport> fetchByUpdatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.UPDATED_BY, values);
    }

    /**
     * Fetch records that have <code>last_updated BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymReport> fetchRangeOfLastUpdated(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // The inclusive upper bound means rows updated exactly at that instant are returned.
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.LAST_UPDATED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>last_updated IN (values)</code>
     */
    public List<AcronymReport> fetchByLastUpdated(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.LAST_UPDATED, values);
    }

    /**
     * Fetch records that have <code>acronym_ignore_hash BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<AcronymReport> fetchRangeOfAcronymIgnoreHash(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.ACRONYM_IGNORE_HASH, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>acronym_ignore_hash IN (values)</code>
     */
    public List<AcronymReport> fetchByAcronymIgnoreHash(String... values) {
        // Matches acronym_ignore_hash exactly. For example, fetchByAcronymIgnoreHash(h1, h2)
        // returns every report holding either hash, and an unknown hash adds no rows.
        return fetch(com.calvitra.documentstore.db.tables.AcronymReport.ACRONYM_REPORT.ACRONYM_IGNORE_HASH, values);
    }
}
