/*
 * Gives typed access to analysis rows, which are keyed by an Integer id and carry lock, archive
 * and deletion columns alongside names and dates. Each finder passes one column and its arguments
 * to an inherited jOOQ DAOImpl helper. The helper builds an IN list, an inclusive range or a key
 * equality and maps each matching row into a MiscAnalysis POJO. Nothing here combines columns, so
 * narrowing one workspace's rows by deleted or archive state takes separate results filtered in
 * memory or a query written outside this DAO.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.MiscAnalysis;
import com.calvitra.documentstore.db.tables.records.MiscAnalysisRecord;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class MiscAnalysisDao extends DAOImpl<MiscAnalysisRecord, MiscAnalysis, Integer> {

    /**
     * Create a new MiscAnalysisDao without any configuration
     */
    public MiscAnalysisDao() {
        // Without a Configuration the DAO has no connection, so setConfiguration must be called
        // before the first query.
        super(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS, MiscAnalysis.class);
    }

    /**
     * Create a new MiscAnalysisDao with an attached configuration
     */
    public MiscAnalysisDao(Configuration configuration) {
        // The given Configuration supplies the connection and SQL dialect that every inherited
        // finder and write operation below runs with.
        super(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS, MiscAnalysis.class, configuration);
    }

    @Override
    public Integer getId(MiscAnalysis object) {
        // id is the whole primary key, so update, delete and exists locate a row by this value
        // alone. A MiscAnalysis with a null id has no key that any row can equal.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Both ends are inclusive: 1 to 3 returns ids 1, 2 and 3 where present. A lower bound
        // above the upper one returns an empty list.
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<MiscAnalysis> fetchById(Integer... values) {
        // Each argument becomes an IN list entry. Repeating an id does not repeat its row, and
        // unknown ids are silently skipped.
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public MiscAnalysis fetchOneById(Integer value) {
        // At most one row can match the key. The method returns null when the id is absent, so
        // check for null before dereferencing the result.
        return fetchOne(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<MiscAnalysis> fetchOptionalById(Integer value) {
        // An absent row comes back as an empty Optional here instead of the null that fetchOneById
        // returns.
        return fetchOptional(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ID, value);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<MiscAnalysis> fetchByWorkspaceId(Integer... values) {
        // This returns every row in the listed workspaces whatever their deleted or archive state,
        // so callers that want only some of them must filter the result.
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<MiscAnalysis> fetchByName(String... values) {
        // This is exact text equality, so a name differing only in case or trailing spaces matches
        // only if the database collation treats them as equal.
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.NAME, values);
    }

    /**
     * Fetch records that have <code>description BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfDescription(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.DESCRIPTION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>description IN (values)</code>
     */
    public List<MiscAnalysis> fetchByDescription(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.DESCRIPTION, values);
    }

    /**
     * Fetch records that have <code>created_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfCreatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.CREATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_by IN (values)</code>
     */
    public List<MiscAnalysis> fetchByCreatedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.CREATED_BY, values);
    }

    /**
     * Fetch records that have <code>created_date BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfCreatedDate(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // The bounds are zone-free wall-clock values. For example, a range ending at 2 closes at
        // exactly 2:00:00, so a row created at 2:00:00.1 is excluded.
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.CREATED_DATE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_date IN (values)</code>
     */
    public List<MiscAnalysis> fetchByCreatedDate(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.CREATED_DATE, values);
    }

    /**
     * Fetch records that have <code>updated_date BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfUpdatedDate(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.UPDATED_DATE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>updated_date IN (values)</code>
     */
    public List<MiscAnalysis> fetchByUpdatedDate(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.UPDATED_DATE, values);
    }

    /**
     * Fetch records that have <code>deleted BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfDeleted(Boolean lowerInclusive, Boolean upperInclusive) {
        // Booleans order false before true. false to true therefore returns every row with a
        // non-null flag, while true to false matches nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.DELETED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>deleted IN (values)</code>
     */
    public List<MiscAnalysis> fetchByDeleted(Boolean... values) {
        // fetchByDeleted(false) returns only rows explicitly flagged false. Rows whose deleted
        // column is NULL appear under neither value.
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.DELETED, values);
    }

    /**
     * Fetch records that have <code>outline_locked BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfOutlineLocked(Boolean lowerInclusive, Boolean upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.OUTLINE_LOCKED, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>outline_locked IN (values)</code>
     */
    public List<MiscAnalysis> fetchByOutlineLocked(Boolean... values) {
        // This reads the flag only. It does not check outline_locked_by or outline_locked_at, so a
        // row can be returned whose other lock columns are empty.
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.OUTLINE_LOCKED, values);
    }

    /**
     * Fetch records that have <code>outline_locked_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfOutlineLockedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.OUTLINE_LOCKED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>outline_locked_by IN (values)</code>
     */
    public List<MiscAnalysis> fetchByOutlineLockedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.OUTLINE_LOCKED_BY, values);
    }

    /**
     * Fetch records that have <code>outline_locked_at BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfOutlineLockedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // OffsetDateTime bounds carry their own offset. Where the column stores an instant,
        // 10:00+01:00 and 09:00Z denote the same moment and compare as equal.
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.OUTLINE_LOCKED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>outline_locked_at IN (values)</code>
     */
    public List<MiscAnalysis> fetchByOutlineLockedAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.OUTLINE_LOCKED_AT, values);
    }

    /**
     * Fetch records that have <code>archived_at BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfArchivedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Rows whose archived_at is NULL never fall inside any range, so this only ever returns
        // rows that have an archive time set.
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ARCHIVED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>archived_at IN (values)</code>
     */
    public List<MiscAnalysis> fetchByArchivedAt(OffsetDateTime... values) {
        // A match needs the exact stored instant including fractional seconds, so reuse a value
        // read from a row rather than one rebuilt at coarser precision.
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ARCHIVED_AT, values);
    }

    /**
     * Fetch records that have <code>archived_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfArchivedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ARCHIVED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>archived_by IN (values)</code>
     */
    public List<MiscAnalysis> fetchByArchivedBy(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ARCHIVED_BY, values);
    }

    /**
     * Fetch records that have <code>archive_status_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfArchiveStatusId(Integer lowerInclusive, Integer upperInclusive) {
        // The ids compare numerically, and any meaning attached to a particular archive_status_id
        // lives outside this class.
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ARCHIVE_STATUS_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>archive_status_id IN (values)</code>
     */
    public List<MiscAnalysis> fetchByArchiveStatusId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ARCHIVE_STATUS_ID, values);
    }

    /**
     * Fetch records that have <code>archive_note BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfArchiveNote(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ARCHIVE_NOTE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>archive_note IN (values)</code>
     */
    public List<MiscAnalysis> fetchByArchiveNote(String... values) {
        // Like the other text finders, this matches the whole archive_note exactly; rows with a
        // NULL note are never returned.
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.ARCHIVE_NOTE, values);
    }

    /**
     * Fetch records that have <code>style_guide_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<MiscAnalysis> fetchRangeOfStyleGuideId(Integer lowerInclusive, Integer upperInclusive) {
        // Inclusive numeric range: 5 to 5 behaves like fetchByStyleGuideId(5), and rows without a
        // style guide (NULL) are excluded.
        return fetchRange(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.STYLE_GUIDE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>style_guide_id IN (values)</code>
     */
    public List<MiscAnalysis> fetchByStyleGuideId(Integer... values) {
        // Passing no values leaves the IN list empty, and jOOQ renders an empty IN as a condition
        // that matches no rows, so the result is an empty list.
        return fetch(com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS.STYLE_GUIDE_ID, values);
    }
}
