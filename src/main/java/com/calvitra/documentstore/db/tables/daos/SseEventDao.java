/*
 * Maps rows of the SSE_EVENT table to SseEvent objects and back by extending jOOQ's DAOImpl, which
 * supplies insert, update, delete, findById and exists. Rows are keyed by the pair of run_id and
 * sequence_no, which getId packs into one key record for those inherited calls. Every finder
 * builds a condition on a single column of SSE_EVENT and hands it to the inherited fetch,
 * fetchRange, fetchOne or fetchOptional. Each call therefore runs one query against whatever
 * Configuration the instance holds. The class keeps no state of its own beyond that configuration.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.SseEvent;
import com.calvitra.documentstore.db.tables.records.SseEventRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.Record2;
import org.jooq.impl.DAOImpl;

/**
 * The third type argument, a Record2 of UUID and Long, is the key type that the inherited by-id
 * methods accept. So findById and deleteById here take a two-field record rather than a single
 * value.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseEventDao extends DAOImpl<SseEventRecord, SseEvent, Record2<UUID, Long>> {

    /**
     * Create a new SseEventDao without any configuration
     */
    public SseEventDao() {
        // With no configuration attached, the instance cannot reach a database. A Configuration
        // must be set through the inherited setConfiguration before any fetch or write runs.
        super(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT, SseEvent.class);
    }

    /**
     * Create a new SseEventDao with an attached configuration
     */
    public SseEventDao(Configuration configuration) {
        // The configuration passed here supplies the connection and SQL dialect used by every
        // query this instance issues.
        super(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT, SseEvent.class, configuration);
    }

    @Override
    public Record2<UUID, Long> getId(SseEvent object) {
        // The order, run_id then sequence_no, must match the table's primary key fields, because
        // the inherited update, delete and exists calls match rows on this record field by field.
        // For example, pojos with sequence number 7 in two different runs give two distinct keys,
        // (runA, 7) and (runB, 7).
        return compositeKeyRecord(object.getRunId(), object.getSequenceNo());
    }

    /**
     * Fetch records that have <code>run_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseEvent> fetchRangeOfRunId(UUID lowerInclusive, UUID upperInclusive) {
        // UUIDs are ordered by the database's rules for the column type, not by creation order, so
        // a range of run ids does not mean a time span. A null bound drops that side of the range:
        // null as lower gives run_id <= upper, null as upper gives run_id >= lower, and both null
        // applies no filter.
        return fetchRange(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.RUN_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>run_id IN (values)</code>
     */
    public List<SseEvent> fetchByRunId(UUID... values) {
        // Because run_id is only half of the key, one run id returns every sequence number stored
        // for that run, in no order the query guarantees. An empty argument list yields an empty
        // list.
        return fetch(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.RUN_ID, values);
    }

    /**
     * Fetch records that have <code>sequence_no BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseEvent> fetchRangeOfSequenceNo(Long lowerInclusive, Long upperInclusive) {
        // Matches across all runs because run_id is not constrained. For example,
        // fetchRangeOfSequenceNo(5L, 9L) returns sequence numbers 5, 6, 7, 8 and 9 from every run
        // that has them.
        return fetchRange(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.SEQUENCE_NO, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>sequence_no IN (values)</code>
     */
    public List<SseEvent> fetchBySequenceNo(Long... values) {
        // In the same way, fetchBySequenceNo(3L) returns the row with sequence number 3 from each
        // run, not a single row.
        return fetch(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.SEQUENCE_NO, values);
    }

    /**
     * Fetch records that have <code>event_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseEvent> fetchRangeOfEventId(String lowerInclusive, String upperInclusive) {
        // String bounds are compared under the database's collation for the column, so the result
        // follows how the database orders text, not Java's String.compareTo.
        return fetchRange(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.EVENT_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>event_id IN (values)</code>
     */
    public List<SseEvent> fetchByEventId(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.EVENT_ID, values);
    }

    /**
     * Fetch a unique record that has <code>event_id = value</code>
     */
    public SseEvent fetchOneByEventId(String value) {
        // Unlike the list lookups, this expects at most one row. It returns null when no row
        // matches and throws a jOOQ exception when more than one does, so event_id is treated as
        // identifying a row on its own.
        return fetchOne(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.EVENT_ID, value);
    }

    /**
     * Fetch a unique record that has <code>event_id = value</code>
     */
    public Optional<SseEvent> fetchOptionalByEventId(String value) {
        // This is the same single-row lookup as fetchOneByEventId, except that an absent row comes
        // back as an empty Optional instead of null. More than one match still throws.
        return fetchOptional(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.EVENT_ID, value);
    }

    /**
     * Fetch records that have <code>event_name BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseEvent> fetchRangeOfEventName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.EVENT_NAME, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>event_name IN (values)</code>
     */
    public List<SseEvent> fetchByEventName(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.EVENT_NAME, values);
    }

    /**
     * Fetch records that have <code>schema_version BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseEvent> fetchRangeOfSchemaVersion(Integer lowerInclusive, Integer upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.SCHEMA_VERSION, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>schema_version IN (values)</code>
     */
    public List<SseEvent> fetchBySchemaVersion(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.SCHEMA_VERSION, values);
    }

    /**
     * Fetch records that have <code>payload BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseEvent> fetchRangeOfPayload(JSONB lowerInclusive, JSONB upperInclusive) {
        // The database's ordering for JSONB values decides the comparison, not any ordering of the
        // JSON text in Java.
        return fetchRange(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.PAYLOAD, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>payload IN (values)</code>
     */
    public List<SseEvent> fetchByPayload(JSONB... values) {
        // The database decides equality for the JSONB column type; the JSON text is not compared
        // in Java.
        return fetch(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.PAYLOAD, values);
    }

    /**
     * Fetch records that have <code>wire_data BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseEvent> fetchRangeOfWireData(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.WIRE_DATA, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>wire_data IN (values)</code>
     */
    public List<SseEvent> fetchByWireData(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.WIRE_DATA, values);
    }

    /**
     * Fetch records that have <code>idempotency_key BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseEvent> fetchRangeOfIdempotencyKey(String lowerInclusive, String upperInclusive) {
        // This column has only list and range lookups, so a key is not treated as picking out one
        // row. Callers get every row that carries it.
        return fetchRange(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.IDEMPOTENCY_KEY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>idempotency_key IN (values)</code>
     */
    public List<SseEvent> fetchByIdempotencyKey(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.IDEMPOTENCY_KEY, values);
    }

    /**
     * Fetch records that have <code>terminal_state BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseEvent> fetchRangeOfTerminalState(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.TERMINAL_STATE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>terminal_state IN (values)</code>
     */
    public List<SseEvent> fetchByTerminalState(String... values) {
        // With no arguments, the IN list is empty, so no rows come back rather than all of them.
        return fetch(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.TERMINAL_STATE, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseEvent> fetchRangeOfCreatedAt(OffsetDateTime lowerInclusive, OffsetDateTime upperInclusive) {
        // The bounds are sent with their offsets, so noon at +01:00 and 11:00 at UTC name the same
        // instant as a bound.
        return fetchRange(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.CREATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<SseEvent> fetchByCreatedAt(OffsetDateTime... values) {
        // IN matching is exact equality on each timestamp, so a value that differs by a fraction
        // of a second does not match. Use the range form to select a span.
        return fetch(com.calvitra.documentstore.db.tables.SseEvent.SSE_EVENT.CREATED_AT, values);
    }
}
