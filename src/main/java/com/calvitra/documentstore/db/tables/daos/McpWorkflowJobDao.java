/*
 * Gives typed access to workflow job rows, which are keyed by a single Long id. Each finder passes
 * one column of the generated table to an inherited jOOQ DAOImpl helper: fetch builds an IN list,
 * fetchRange builds an inclusive range, and fetchOne and fetchOptional build a key equality. Each
 * helper maps the matching rows into McpWorkflowJob POJOs. getId is how the inherited update,
 * delete and exists operations locate a job's row. Every query runs through the Configuration
 * given at construction or attached later, and every call filters on exactly one column.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.McpWorkflowJob;
import com.calvitra.documentstore.db.tables.records.McpWorkflowJobRecord;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

/**
 * These suppressions only silence compiler lint warnings, including javac's this-escape check on
 * constructors; they change no runtime behaviour.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class McpWorkflowJobDao extends DAOImpl<McpWorkflowJobRecord, McpWorkflowJob, Long> {

    /**
     * Create a new McpWorkflowJobDao without any configuration
     */
    public McpWorkflowJobDao() {
        // With no Configuration attached, queries cannot reach a database until setConfiguration
        // supplies one. The table constant and POJO class fix which rows are read and what type
        // each row is mapped into.
        super(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB, McpWorkflowJob.class);
    }

    /**
     * Create a new McpWorkflowJobDao with an attached configuration
     */
    public McpWorkflowJobDao(Configuration configuration) {
        // This Configuration carries the connection and SQL dialect that every inherited query in
        // this class runs with.
        super(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB, McpWorkflowJob.class, configuration);
    }

    @Override
    public Long getId(McpWorkflowJob object) {
        // Because id is the only key column, update, delete and exists match a job purely on this
        // value. A job whose id is null yields a null key, and in SQL no row's id equals null.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfId(Long lowerInclusive, Long upperInclusive) {
        // Both ends are inclusive, so 10 to 12 returns jobs 10, 11 and 12 where they exist.
        // Reversed bounds such as 12 to 10 match nothing under SQL BETWEEN.
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<McpWorkflowJob> fetchById(Long... values) {
        // Each argument becomes one entry of the IN list. Duplicates such as (5, 5) still return
        // job 5 only once, and ids with no row are simply absent from the result rather than
        // reported.
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public McpWorkflowJob fetchOneById(Long value) {
        // Because id is the key, at most one row can match. When none does the result is null, so
        // callers must check for it before using the job.
        return fetchOne(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<McpWorkflowJob> fetchOptionalById(Long value) {
        // This performs the same key lookup as fetchOneById, but an absent job comes back as an
        // empty Optional instead of null.
        return fetchOptional(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.ID, value);
    }

    /**
     * Fetch records that have <code>user_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfUserId(String lowerInclusive, String upperInclusive) {
        // Text compares by the database collation, not by String.compareTo. For example, "a" to
        // "c" includes "b42" but excludes "c1", because "c1" sorts after the upper bound "c".
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.USER_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>user_id IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByUserId(String... values) {
        // Rows whose user_id is NULL never match, even if null is passed as a value, because SQL
        // IN never treats NULL as equal to NULL.
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.USER_ID, values);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByWorkspaceId(Integer... values) {
        // Each call runs its own query on this one column. Narrowing a workspace's jobs by status
        // or type therefore means filtering the returned list or writing a combined query
        // elsewhere.
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>dictionary_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfDictionaryId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.DICTIONARY_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>dictionary_id IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByDictionaryId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.DICTIONARY_ID, values);
    }

    /**
     * Fetch records that have <code>document_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfDocumentId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.DOCUMENT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>document_id IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByDocumentId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.DOCUMENT_ID, values);
    }

    /**
     * Fetch records that have <code>entity_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfEntityType(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.ENTITY_TYPE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>entity_type IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByEntityType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.ENTITY_TYPE, values);
    }

    /**
     * Fetch records that have <code>entity_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfEntityId(Integer lowerInclusive, Integer upperInclusive) {
        // Only entity_id is matched and entity_type is ignored, so an id of 7 returns jobs for
        // every entity type that uses 7. Filter on getEntityType afterwards when the type matters.
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.ENTITY_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>entity_id IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByEntityId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.ENTITY_ID, values);
    }

    /**
     * Fetch records that have <code>status BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfStatus(String lowerInclusive, String upperInclusive) {
        // A text status range compares spellings, not the order a workflow moves through. For
        // example, "DONE" to "QUEUED" also matches "FAILED", because F sorts between D and Q.
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.STATUS, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>status IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByStatus(String... values) {
        // Several statuses can be selected in one query. Each value must equal the stored text
        // exactly, so under a case-sensitive collation a difference in case means no match.
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.STATUS, values);
    }

    /**
     * Fetch records that have <code>shred_name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfShredName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.SHRED_NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>shred_name IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByShredName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.SHRED_NAME, values);
    }

    /**
     * Fetch records that have <code>report_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfReportId(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.REPORT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>report_id IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByReportId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.REPORT_ID, values);
    }

    /**
     * Fetch records that have <code>file_url BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfFileUrl(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.FILE_URL, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>file_url IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByFileUrl(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.FILE_URL, values);
    }

    /**
     * Fetch records that have <code>message BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfMessage(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.MESSAGE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>message IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByMessage(String... values) {
        // This matches on equality of the full message text only; a partial or pattern match needs
        // a LIKE condition built outside this DAO.
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.MESSAGE, values);
    }

    /**
     * Fetch records that have <code>error_description BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfErrorDescription(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.ERROR_DESCRIPTION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>error_description IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByErrorDescription(String... values) {
        // Like fetchByMessage, this is exact equality on the whole text, so a single differing
        // character, including trailing whitespace, excludes the row.
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.ERROR_DESCRIPTION, values);
    }

    /**
     * Fetch records that have <code>source BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfSource(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.SOURCE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>source IN (values)</code>
     */
    public List<McpWorkflowJob> fetchBySource(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.SOURCE, values);
    }

    /**
     * Fetch records that have <code>next_state BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfNextState(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.NEXT_STATE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>next_state IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByNextState(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.NEXT_STATE, values);
    }

    /**
     * Fetch records that have <code>workflow_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfWorkflowType(String lowerInclusive, String upperInclusive) {
        // Bounds compare alphabetically, so a range over workflow_type groups types by spelling,
        // not by any relationship between the workflows themselves.
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.WORKFLOW_TYPE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workflow_type IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByWorkflowType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.WORKFLOW_TYPE, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfCreatedAt(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // LocalDateTime carries no zone, so the bounds are compared with the stored values as
        // plain wall-clock times. For example, 09:00 to 10:00 includes a job created at exactly
        // 10:00:00 but not one created at 10:00:00.001.
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.CREATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByCreatedAt(LocalDateTime... values) {
        // Equality on timestamps needs matching precision. A value truncated to whole seconds,
        // such as 10:00:00, does not match a stored 10:00:00.5.
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.CREATED_AT, values);
    }

    /**
     * Fetch records that have <code>updated_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<McpWorkflowJob> fetchRangeOfUpdatedAt(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // This applies the same inclusive, zone-free comparison as fetchRangeOfCreatedAt, but to
        // updated_at. A job that has never had updated_at set (NULL) falls outside every range.
        return fetchRange(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.UPDATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>updated_at IN (values)</code>
     */
    public List<McpWorkflowJob> fetchByUpdatedAt(LocalDateTime... values) {
        // As with fetchByCreatedAt, a match needs the exact stored instant, so this suits lookups
        // by a value previously read from a row rather than a hand-typed time.
        return fetch(com.calvitra.documentstore.db.tables.McpWorkflowJob.MCP_WORKFLOW_JOB.UPDATED_AT, values);
    }
}
