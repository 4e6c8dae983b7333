/*
 * Maps rows of the SSE_RUN table to SseRun objects and back through jOOQ's DAOImpl, which supplies
 * insert, update, delete, findById and the fetch helpers that each method here calls with a single
 * column of the table. The primary key is the single UUID returned by getId, so findById,
 * deleteById and existsById take a plain UUID. Each list method builds one SELECT on the table,
 * filtered either by an inclusive range or by membership in a set of values, and maps every
 * matching row to a new SseRun. The DAO keeps no state beyond its Configuration, so one instance
 * can serve many calls.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.SseRun;
import com.calvitra.documentstore.db.tables.records.SseRunRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.impl.DAOImpl;

/**
 * The third type parameter fixes the key type to UUID, matching what getId returns; DAOImpl relies
 * on the two agreeing when it turns objects into key conditions.
 */
@SuppressWarnings({"this-escape", "all"})
public class SseRunDao extends DAOImpl<SseRunRecord, SseRun, java.util.UUID> {

    /**
     * Create a new SseRunDao without any configuration
     */
    public SseRunDao() {
        // Without a Configuration there is no connection to run queries on, so setConfiguration
        // must be called before any fetch, insert or update.
        super(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN, SseRun.class);
    }

    /**
     * Create a new SseRunDao with an attached configuration
     */
    public SseRunDao(Configuration configuration) {
        // The configuration supplies the connection, SQL dialect and mapping settings that every
        // query in this class uses.
        super(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN, SseRun.class, configuration);
    }

    @Override
    public java.util.UUID getId(SseRun object) {
        // DAOImpl calls this to turn an object into its key, for example when deleting or checking
        // existence by object rather than by id.
        return object.getRunId();
    }

    /**
     * Fetch records that have <code>run_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfRunId(java.util.UUID lowerInclusive, java.util.UUID upperInclusive) {
        // A null bound drops that side of the range in DAOImpl, so fetchRangeOfRunId(x, null)
        // becomes run_id >= x, and two nulls apply no filter and return every run.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.RUN_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>run_id IN (values)</code>
     */
    public List<SseRun> fetchByRunId(java.util.UUID... values) {
        // Run ids are the key, so each distinct id passed yields at most one run; repeating an id
        // in values does not repeat the row, and an empty call returns an empty list.
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.RUN_ID, values);
    }

    /**
     * Fetch a unique record that has <code>run_id = value</code>
     */
    public SseRun fetchOneByRunId(java.util.UUID value) {
        // Returns null when no run has this id; jOOQ raises TooManyRowsException if more than one
        // row matches.
        return fetchOne(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.RUN_ID, value);
    }

    /**
     * Fetch a unique record that has <code>run_id = value</code>
     */
    public Optional<SseRun> fetchOptionalByRunId(java.util.UUID value) {
        // Same lookup as fetchOneByRunId, but a missing row comes back as Optional.empty() instead
        // of null.
        return fetchOptional(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.RUN_ID, value);
    }

    /**
     * Fetch records that have <code>flow_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfFlowType(String lowerInclusive, String upperInclusive) {
        // String bounds compare under the column's collation, so fetchRangeOfFlowType("a", "b")
        // includes "a", "abc" and "b" but not "ba", which sorts after "b".
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.FLOW_TYPE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>flow_type IN (values)</code>
     */
    public List<SseRun> fetchByFlowType(String... values) {
        // Values are compared with SQL equality, so a value in different case matches only if the
        // column's collation treats the two as equal.
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.FLOW_TYPE, values);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        // Integer bounds are inclusive: fetchRangeOfWorkspaceId(3, 5) returns runs in workspaces
        // 3, 4 and 5.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.WORKSPACE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<SseRun> fetchByWorkspaceId(Integer... values) {
        // A null inside values never matches, because SQL IN compares with = and NULL = NULL is
        // not true, so runs with no workspace id cannot be found here.
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>resource_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfResourceType(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.RESOURCE_TYPE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>resource_type IN (values)</code>
     */
    public List<SseRun> fetchByResourceType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.RESOURCE_TYPE, values);
    }

    /**
     * Fetch records that have <code>resource_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfResourceId(String lowerInclusive, String upperInclusive) {
        // Ids are compared as text, not as numbers, so fetchRangeOfResourceId("1", "2") also
        // returns ids "10" and "199".
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.RESOURCE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>resource_id IN (values)</code>
     */
    public List<SseRun> fetchByResourceId(String... values) {
        // Several ids are resolved in one query; no ORDER BY is added, so the order of the
        // returned list is not fixed by this call.
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.RESOURCE_ID, values);
    }

    /**
     * Fetch records that have <code>attempt_key BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfAttemptKey(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.ATTEMPT_KEY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>attempt_key IN (values)</code>
     */
    public List<SseRun> fetchByAttemptKey(String... values) {
        // Returns a list, so as far as this DAO is concerned several runs may share one attempt
        // key; nothing here enforces uniqueness.
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.ATTEMPT_KEY, values);
    }

    /**
     * Fetch records that have <code>audience_mode BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfAudienceMode(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.AUDIENCE_MODE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>audience_mode IN (values)</code>
     */
    public List<SseRun> fetchByAudienceMode(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.AUDIENCE_MODE, values);
    }

    /**
     * Fetch records that have <code>state BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfState(String lowerInclusive, String upperInclusive) {
        // An inclusive text range over states depends on how the state names sort, not on any
        // order of states that callers may assume.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.STATE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>state IN (values)</code>
     */
    public List<SseRun> fetchByState(String... values) {
        // To find runs in any of several states, pass them together, as in fetchByState(s1, s2),
        // which becomes one IN query rather than two round trips.
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.STATE, values);
    }

    /**
     * Fetch records that have <code>last_sequence BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfLastSequence(Long lowerInclusive, Long upperInclusive) {
        // Both ends are inclusive, so fetchRangeOfLastSequence(10L, 20L) covers eleven values, 10
        // through 20.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.LAST_SEQUENCE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>last_sequence IN (values)</code>
     */
    public List<SseRun> fetchByLastSequence(Long... values) {
        // Matches only exact sequence values; for at-least or at-most lookups use the range method
        // with one bound null.
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.LAST_SEQUENCE, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Both ends are inclusive, so the adjacent windows [t0, t1] and [t1, t2] both return a run
        // created exactly at t1; paging by time must shift a bound or drop duplicates.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.CREATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<SseRun> fetchByCreatedAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.CREATED_AT, values);
    }

    /**
     * Fetch records that have <code>terminal_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfTerminalAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // With only an upper bound the condition is terminal_at <= upper, which leaves out rows
        // whose terminal_at is NULL; with both bounds null no filter applies and those rows are
        // returned.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>terminal_at IN (values)</code>
     */
    public List<SseRun> fetchByTerminalAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_AT, values);
    }

    /**
     * Fetch records that have <code>events_expire_at BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfEventsExpireAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // fetchRangeOfEventsExpireAt(null, cutoff) selects rows whose events_expire_at is at or
        // before cutoff; rows with NULL in this column are not returned.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.EVENTS_EXPIRE_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>events_expire_at IN (values)</code>
     */
    public List<SseRun> fetchByEventsExpireAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.EVENTS_EXPIRE_AT, values);
    }

    /**
     * Fetch records that have <code>snapshot_expires_at BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfSnapshotExpiresAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // Same inclusive, null-dropping range rules as the other timestamp columns, applied to
        // snapshot_expires_at.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.SNAPSHOT_EXPIRES_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>snapshot_expires_at IN (values)</code>
     */
    public List<SseRun> fetchBySnapshotExpiresAt(OffsetDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.SNAPSHOT_EXPIRES_AT, values);
    }

    /**
     * Fetch records that have <code>terminal_sequence BETWEEN
     * lowerInclusive AND upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfTerminalSequence(Long lowerInclusive, Long upperInclusive) {
        // Bounds are not swapped: (20L, 10L) becomes BETWEEN 20 AND 10 and returns no rows.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_SEQUENCE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>terminal_sequence IN (values)</code>
     */
    public List<SseRun> fetchByTerminalSequence(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_SEQUENCE, values);
    }

    /**
     * Fetch records that have <code>terminal_event_id BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfTerminalEventId(String lowerInclusive, String upperInclusive) {
        // Event ids are compared as text under the column's collation, so the range follows
        // character order, not the order in which events were produced.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_EVENT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>terminal_event_id IN (values)</code>
     */
    public List<SseRun> fetchByTerminalEventId(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_EVENT_ID, values);
    }

    /**
     * Fetch records that have <code>terminal_event_name BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfTerminalEventName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_EVENT_NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>terminal_event_name IN (values)</code>
     */
    public List<SseRun> fetchByTerminalEventName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_EVENT_NAME, values);
    }

    /**
     * Fetch records that have <code>terminal_schema_version BETWEEN
     * lowerInclusive AND upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfTerminalSchemaVersion(Integer lowerInclusive, Integer upperInclusive) {
        // fetchRangeOfTerminalSchemaVersion(2, null) becomes terminal_schema_version >= 2 and
        // returns rows with version 2 or higher.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_SCHEMA_VERSION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>terminal_schema_version IN (values)</code>
     */
    public List<SseRun> fetchByTerminalSchemaVersion(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_SCHEMA_VERSION, values);
    }

    /**
     * Fetch records that have <code>terminal_payload BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfTerminalPayload(JSONB lowerInclusive, JSONB upperInclusive) {
        // JSONB bounds are compared by the database's jsonb ordering, not by the text of the
        // documents, so the range does not follow alphabetical order of the JSON strings.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_PAYLOAD, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>terminal_payload IN (values)</code>
     */
    public List<SseRun> fetchByTerminalPayload(JSONB... values) {
        // Each value is compared as jsonb inside the database, not as a Java string, so equality
        // follows the database's jsonb rules rather than exact text.
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_PAYLOAD, values);
    }

    /**
     * Fetch records that have <code>terminal_wire_data BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<SseRun> fetchRangeOfTerminalWireData(String lowerInclusive, String upperInclusive) {
        // The wire data is compared as plain text, so the range follows its character order under
        // the column's collation.
        return fetchRange(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_WIRE_DATA, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>terminal_wire_data IN (values)</code>
     */
    public List<SseRun> fetchByTerminalWireData(String... values) {
        // Each value is sent as a bind parameter and must equal the stored text exactly to match.
        return fetch(com.calvitra.documentstore.db.tables.SseRun.SSE_RUN.TERMINAL_WIRE_DATA, values);
    }
}
