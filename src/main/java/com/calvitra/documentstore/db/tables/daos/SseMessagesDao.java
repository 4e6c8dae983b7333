/*
 * Maps SSE_MESSAGES rows to SseMessages objects through jOOQ's DAOImpl, with the integer id from
 * getId as the key for the inherited findById, update, delete and exists. Every finder filters on
 * one column and delegates to the inherited fetch, fetchRange, fetchOne or fetchOptional, running
 * one query through the instance's Configuration. Only two columns are looked up as single rows:
 * id and message_id. Lookups by connection, user, flow, event type, instance, payload, timestamp
 * and idempotency key return lists. Timestamps are LocalDateTime values, so they carry no offset.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.SseMessages;
import com.calvitra.documentstore.db.tables.records.SseMessagesRecord;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.JSONB;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseMessagesDao extends DAOImpl<SseMessagesRecord, SseMessages, Integer> {

    /**
     * Create a new SseMessagesDao without any configuration
     */
    public SseMessagesDao() {
        // A Configuration must be attached with the inherited setConfiguration before this
        // instance can run any query.
        super(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES, SseMessages.class);
    }

    /**
     * Create a new SseMessagesDao with an attached configuration
     */
    public SseMessagesDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES, SseMessages.class, configuration);
    }

    @Override
    public Integer getId(SseMessages object) {
        // A null id yields a null key, so the inherited by-id methods cannot locate the row.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessages> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // A null lower bound gives id <= upper, a null upper bound gives id >= lower, and two null
        // bounds apply no filter. For example, fetchRangeOfId(null, 50) returns every id up to and
        // including 50.
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<SseMessages> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public SseMessages fetchOneById(Integer value) {
        // Returns null when no row has the id, and throws if more than one row matches.
        return fetchOne(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<SseMessages> fetchOptionalById(Integer value) {
        // Returns an empty Optional where fetchOneById would return null.
        return fetchOptional(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.ID, value);
    }

    /**
     * Fetch records that have <code>message_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessages> fetchRangeOfMessageId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.MESSAGE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>message_id IN (values)</code>
     */
    public List<SseMessages> fetchByMessageId(String... values) {
        // Takes many message ids and returns one row per match, in no order the query guarantees.
        // Ids with no stored row are simply absent from the list.
        return fetch(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.MESSAGE_ID, values);
    }

    /**
     * Fetch a unique record that has <code>message_id = value</code>
     */
    public SseMessages fetchOneByMessageId(String value) {
        // message_id is treated as identifying one row, like id: no match returns null and more
        // than one match throws.
        return fetchOne(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.MESSAGE_ID, value);
    }

    /**
     * Fetch a unique record that has <code>message_id = value</code>
     */
    public Optional<SseMessages> fetchOptionalByMessageId(String value) {
        // A missing message comes back as an empty Optional instead of null.
        return fetchOptional(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.MESSAGE_ID, value);
    }

    /**
     * Fetch records that have <code>connection_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessages> fetchRangeOfConnectionId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.CONNECTION_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>connection_id IN (values)</code>
     */
    public List<SseMessages> fetchByConnectionId(String... values) {
        // Returns every message for the given connections. For example, fetchByConnectionId("a",
        // "b") runs one query with connection_id IN ('a', 'b').
        return fetch(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.CONNECTION_ID, values);
    }

    /**
     * Fetch records that have <code>user_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessages> fetchRangeOfUserId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.USER_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>user_id IN (values)</code>
     */
    public List<SseMessages> fetchByUserId(String... values) {
        // User ids are matched exactly as text, so case or whitespace differences prevent a match.
        return fetch(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.USER_ID, values);
    }

    /**
     * Fetch records that have <code>flow_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessages> fetchRangeOfFlowId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.FLOW_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>flow_id IN (values)</code>
     */
    public List<SseMessages> fetchByFlowId(String... values) {
        // Each flow id in the arguments adds one value to a single IN clause rather than starting
        // a separate query.
        return fetch(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.FLOW_ID, values);
    }

    /**
     * Fetch records that have <code>event_type BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessages> fetchRangeOfEventType(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.EVENT_TYPE, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>event_type IN (values)</code>
     */
    public List<SseMessages> fetchByEventType(String... values) {
        // Returns every message of the given event types; with no arguments the result is empty.
        return fetch(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.EVENT_TYPE, values);
    }

    /**
     * Fetch records that have <code>payload BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessages> fetchRangeOfPayload(JSONB lowerInclusive, JSONB upperInclusive) {
        // The database's ordering for JSONB values decides the comparison, not the order of the
        // JSON text.
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.PAYLOAD, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>payload IN (values)</code>
     */
    public List<SseMessages> fetchByPayload(JSONB... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.PAYLOAD, values);
    }

    /**
     * Fetch records that have <code>instance_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessages> fetchRangeOfInstanceId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.INSTANCE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>instance_id IN (values)</code>
     */
    public List<SseMessages> fetchByInstanceId(String... values) {
        // Rows are selected by the stored instance_id only. Several instance ids can be combined
        // in one call.
        return fetch(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.INSTANCE_ID, values);
    }

    /**
     * Fetch records that have <code>created_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessages> fetchRangeOfCreatedAt(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // Bounds are LocalDateTime values without an offset, compared exactly as given. They must
        // use the same zone convention as the stored created_at values.
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.CREATED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>created_at IN (values)</code>
     */
    public List<SseMessages> fetchByCreatedAt(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.CREATED_AT, values);
    }

    /**
     * Fetch records that have <code>idempotency_key BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessages> fetchRangeOfIdempotencyKey(String lowerInclusive, String upperInclusive) {
        // Bounds compare as text under the database collation, so with most collations 'k10' sorts
        // before 'k9'.
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.IDEMPOTENCY_KEY, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>idempotency_key IN (values)</code>
     */
    public List<SseMessages> fetchByIdempotencyKey(String... values) {
        // This column has no single-row form, so every row carrying a given key comes back. An
        // empty argument list returns nothing.
        return fetch(com.calvitra.documentstore.db.tables.SseMessages.SSE_MESSAGES.IDEMPOTENCY_KEY, values);
    }
}
