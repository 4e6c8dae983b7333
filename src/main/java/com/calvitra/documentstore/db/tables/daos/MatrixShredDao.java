/*
 * Gives typed jOOQ access to the MATRIX_SHRED table, whose rows carry a single integer id as key.
 * Besides that id, each row holds links to a workspace and to opportunity, proposal, contract,
 * misc analysis and dictionary ids, plus text fields, progress counters and timestamps. DAOImpl
 * supplies insert, update, delete and findById. Each method here fixes one column and delegates to
 * the inherited fetch (an IN test), fetchRange (an inclusive BETWEEN), fetchOne or fetchOptional,
 * all of which run through the Configuration held by the DAO. No finder combines columns, so a
 * filter on two fields at once needs a query built outside this class.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.MatrixShred;
import com.calvitra.documentstore.db.tables.records.MatrixShredRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * The key type is a plain Integer taken from the id column, so the inherited findById and
 * deleteById take one number rather than a composite record.
 */
public class MatrixShredDao extends DAOImpl<MatrixShredRecord, MatrixShred, Integer> {

    /**
     * Create a new MatrixShredDao without any configuration
     */
    public MatrixShredDao() {
        // A DAO created here has no Configuration, and setConfiguration must be called before any
        // fetch or the inherited queries have nothing to run on.
        super(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED, MatrixShred.class);
    }

    /**
     * Create a new MatrixShredDao with an attached configuration
     */
    public MatrixShredDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED, MatrixShred.class, configuration);
    }

    @Override
    public Integer getId(com.calvitra.documentstore.db.tables.pojos.MatrixShred object) {
        // DAOImpl uses this value to locate the row on update and delete, so the object must carry
        // the id of the row it was loaded from.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // Inclusive on both ends: (10, 12) returns ids 10, 11 and 12 where they exist, and an
        // upper bound below the lower returns nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<MatrixShred> fetchById(Integer... values) {
        // Ids with no row are skipped without error, so fetchById(1, 99) returns one object when
        // only id 1 exists. The query adds no ORDER BY, so result order is not guaranteed.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public MatrixShred fetchOneById(Integer value) {
        // Because id is the key, at most one row can match; a missing id gives null rather than an
        // exception.
        return fetchOne(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<MatrixShred> fetchOptionalById(Integer value) {
        // Runs the same lookup as fetchOneById but returns Optional.empty() instead of null when
        // the id is absent.
        return fetchOptional(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.ID, value);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<MatrixShred> fetchByWorkspaceId(Integer... values) {
        // No status filter is applied, so rows of every status in the given workspaces come back
        // together.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>opportunity_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfOpportunityId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.OPPORTUNITY_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>opportunity_id IN (values)</code>
     */
    public List<MatrixShred> fetchByOpportunityId(Integer... values) {
        // Each of the opportunity, proposal, contract and misc analysis finders tests only its own
        // column. A row whose opportunity_id is NULL is never returned here, because SQL IN does
        // not match NULL.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.OPPORTUNITY_ID, values);
    }

    /**
     * Fetch records that have <code>proposal_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfProposalId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.PROPOSAL_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>proposal_id IN (values)</code>
     */
    public List<MatrixShred> fetchByProposalId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.PROPOSAL_ID, values);
    }

    /**
     * Fetch records that have <code>contract_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfContractId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.CONTRACT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>contract_id IN (values)</code>
     */
    public List<MatrixShred> fetchByContractId(Integer... values) {
        // Values are compared by equality within one IN list, so duplicates in the arguments do
        // not produce duplicate rows.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.CONTRACT_ID, values);
    }

    /**
     * Fetch records that have <code>misc_analysis_id BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfMiscAnalysisId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.MISC_ANALYSIS_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>misc_analysis_id IN (values)</code>
     */
    public List<MatrixShred> fetchByMiscAnalysisId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.MISC_ANALYSIS_ID, values);
    }

    /**
     * Fetch records that have <code>name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfName(String lowerInclusive, String upperInclusive) {
        // Names compare under the database's collation, so a range from "A" to "M" leaves out
        // "Mz", which sorts after "M".
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>name IN (values)</code>
     */
    public List<MatrixShred> fetchByName(String... values) {
        // Only exact stored text matches; no trimming or pattern matching is applied to the given
        // names.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.NAME, values);
    }

    /**
     * Fetch records that have <code>orientation BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfOrientation(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.ORIENTATION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>orientation IN (values)</code>
     */
    public List<MatrixShred> fetchByOrientation(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.ORIENTATION, values);
    }

    /**
     * Fetch records that have <code>status BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfStatus(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.STATUS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>status IN (values)</code>
     */
    public List<MatrixShred> fetchByStatus(String... values) {
        // The status is free text, so the argument must equal the stored value exactly for the row
        // to be found.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.STATUS, values);
    }

    /**
     * Fetch records that have <code>error_code BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfErrorCode(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.ERROR_CODE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>error_code IN (values)</code>
     */
    public List<MatrixShred> fetchByErrorCode(String... values) {
        // Rows whose error_code is NULL never appear, even when null is passed as one of the
        // values.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.ERROR_CODE, values);
    }

    /**
     * Fetch records that have <code>attempt_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfAttemptId(UUID lowerInclusive, UUID upperInclusive) {
        // The database decides how UUIDs are ordered, so a range of attempt ids reflects that
        // ordering and not the order in which attempts were made.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.ATTEMPT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>attempt_id IN (values)</code>
     */
    public List<MatrixShred> fetchByAttemptId(UUID... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.ATTEMPT_ID, values);
    }

    /**
     * Fetch records that have <code>heartbeat_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfHeartbeatAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Inclusive on both ends: a window from 10:00 to 10:05 includes a heartbeat stamped
        // exactly at 10:05, and a row with no heartbeat is never in range.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.HEARTBEAT_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>heartbeat_at IN (values)</code>
     */
    public List<MatrixShred> fetchByHeartbeatAt(OffsetDateTime... values) {
        // Timestamp equality is exact, so a value that differs from the stored one by even a
        // microsecond misses the row; fetchRangeOfHeartbeatAt covers a window instead.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.HEARTBEAT_AT, values);
    }

    /**
     * Fetch records that have <code>dictionary_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfDictionaryId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.DICTIONARY_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>dictionary_id IN (values)</code>
     */
    public List<MatrixShred> fetchByDictionaryId(Integer... values) {
        // Dictionary id and dictionary name are separate columns, and each finder filters on only
        // one of them.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.DICTIONARY_ID, values);
    }

    /**
     * Fetch records that have <code>dictionary_name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfDictionaryName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.DICTIONARY_NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>dictionary_name IN (values)</code>
     */
    public List<MatrixShred> fetchByDictionaryName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.DICTIONARY_NAME, values);
    }

    /**
     * Fetch records that have <code>document_count BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfDocumentCount(Integer lowerInclusive, Integer upperInclusive) {
        // A range (0, 0) returns rows whose document_count is zero; a NULL count falls outside
        // every range.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.DOCUMENT_COUNT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>document_count IN (values)</code>
     */
    public List<MatrixShred> fetchByDocumentCount(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.DOCUMENT_COUNT, values);
    }

    /**
     * Fetch records that have <code>documents_done BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfDocumentsDone(Integer lowerInclusive, Integer upperInclusive) {
        // No finder compares documents_done with document_count, so rows with equal values cannot
        // be found through this class alone.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.DOCUMENTS_DONE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>documents_done IN (values)</code>
     */
    public List<MatrixShred> fetchByDocumentsDone(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.DOCUMENTS_DONE, values);
    }

    /**
     * Fetch records that have <code>total_hits BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfTotalHits(Integer lowerInclusive, Integer upperInclusive) {
        // With bounds (100, 200), rows whose total_hits is exactly 100 or exactly 200 are
        // included.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.TOTAL_HITS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>total_hits IN (values)</code>
     */
    public List<MatrixShred> fetchByTotalHits(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.TOTAL_HITS, values);
    }

    /**
     * Fetch records that have <code>created_by BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfCreatedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.CREATED_BY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_by IN (values)</code>
     */
    public List<MatrixShred> fetchByCreatedBy(String... values) {
        // Only exact text matches are returned, so a created_by value stored with different case
        // or padding is not found.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.CREATED_BY, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Inclusive on both ends, so a whole day is covered by a range from its first to its last
        // representable instant.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.CREATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<MatrixShred> fetchByCreatedAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.CREATED_AT, values);
    }

    /**
     * Fetch records that have <code>started_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfStartedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // A row whose started_at is NULL is never returned by a range, whatever the bounds.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.STARTED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>started_at IN (values)</code>
     */
    public List<MatrixShred> fetchByStartedAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.STARTED_AT, values);
    }

    /**
     * Fetch records that have <code>finished_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<MatrixShred> fetchRangeOfFinishedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Rows whose finished_at is still NULL are excluded from every range, so this returns only
        // rows with a finish time set.
        return fetchRange(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.FINISHED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>finished_at IN (values)</code>
     */
    public List<MatrixShred> fetchByFinishedAt(OffsetDateTime... values) {
        // Exact timestamp equality applies here as with the other time columns, so only values
        // identical to the stored ones match.
        return fetch(com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED.FINISHED_AT, values);
    }
}
