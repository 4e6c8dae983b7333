/*
 * Maps SSE_MESSAGE_ACKNOWLEDGMENTS rows to SseMessageAcknowledgments objects through jOOQ's
 * DAOImpl. The integer id returned by getId is the key for the inherited findById, update, delete
 * and exists. Each finder filters on a single column and delegates to the inherited fetch helpers,
 * so every call is one query over the instance's Configuration. Only id lookups are single-row;
 * lookups by message_id, connection_id, delivery_instance_id and retry_count return lists, so
 * several rows may share one message id. Timestamps here are LocalDateTime values, which carry no
 * offset.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.SseMessageAcknowledgments;
import com.calvitra.documentstore.db.tables.records.SseMessageAcknowledgmentsRecord;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseMessageAcknowledgmentsDao extends DAOImpl<SseMessageAcknowledgmentsRecord, SseMessageAcknowledgments, Integer> {

    /**
     * Create a new SseMessageAcknowledgmentsDao without any configuration
     */
    public SseMessageAcknowledgmentsDao() {
        // The instance has no database access until a Configuration is attached with the inherited
        // setConfiguration.
        super(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS, SseMessageAcknowledgments.class);
    }

    /**
     * Create a new SseMessageAcknowledgmentsDao with an attached configuration
     */
    public SseMessageAcknowledgmentsDao(Configuration configuration) {
        super(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS, SseMessageAcknowledgments.class, configuration);
    }

    @Override
    public Integer getId(SseMessageAcknowledgments object) {
        // A pojo whose id is still null yields a null key, so the inherited by-id calls have
        // nothing to match on.
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessageAcknowledgments> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // For example, fetchRangeOfId(100, 199) returns ids 100 through 199 inclusive. A null
        // bound leaves that side open, and two null bounds apply no filter.
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<SseMessageAcknowledgments> fetchById(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public SseMessageAcknowledgments fetchOneById(Integer value) {
        // Returns null when no row has the id. Otherwise the id is expected to pick out a single
        // row, and jOOQ throws on a second match.
        return fetchOne(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<SseMessageAcknowledgments> fetchOptionalById(Integer value) {
        return fetchOptional(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.ID, value);
    }

    /**
     * Fetch records that have <code>message_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessageAcknowledgments> fetchRangeOfMessageId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.MESSAGE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>message_id IN (values)</code>
     */
    public List<SseMessageAcknowledgments> fetchByMessageId(String... values) {
        // Returns every acknowledgment row for the given message ids, so several rows for one
        // message id all come back, in no guaranteed order.
        return fetch(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.MESSAGE_ID, values);
    }

    /**
     * Fetch records that have <code>connection_id BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessageAcknowledgments> fetchRangeOfConnectionId(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.CONNECTION_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>connection_id IN (values)</code>
     */
    public List<SseMessageAcknowledgments> fetchByConnectionId(String... values) {
        // All ids go into one IN clause, so a single query serves any number of connections.
        return fetch(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.CONNECTION_ID, values);
    }

    /**
     * Fetch records that have <code>delivered_at BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessageAcknowledgments> fetchRangeOfDeliveredAt(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // LocalDateTime has no offset, so the bounds are compared as wall-clock values exactly as
        // given. Callers must follow the same zone convention as the stored values, or a one-hour
        // difference shifts the window by an hour.
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERED_AT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>delivered_at IN (values)</code>
     */
    public List<SseMessageAcknowledgments> fetchByDeliveredAt(LocalDateTime... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERED_AT, values);
    }

    /**
     * Fetch records that have <code>delivery_instance_id BETWEEN lowerInclusive
     * AND upperInclusive</code>
     */
    public List<SseMessageAcknowledgments> fetchRangeOfDeliveryInstanceId(String lowerInclusive, String upperInclusive) {
        // Bounds compare as text under the database collation, not as numbers, even if the ids
        // look numeric.
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERY_INSTANCE_ID, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>delivery_instance_id IN (values)</code>
     */
    public List<SseMessageAcknowledgments> fetchByDeliveryInstanceId(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.DELIVERY_INSTANCE_ID, values);
    }

    /**
     * Fetch records that have <code>retry_count BETWEEN lowerInclusive AND
     * upperInclusive</code>
     */
    public List<SseMessageAcknowledgments> fetchRangeOfRetryCount(Integer lowerInclusive, Integer upperInclusive) {
        // For example, fetchRangeOfRetryCount(1, 3) returns rows with retry counts 1, 2 and 3, and
        // fetchRangeOfRetryCount(null, 0) returns rows at zero or below.
        return fetchRange(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.RETRY_COUNT, lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>retry_count IN (values)</code>
     */
    public List<SseMessageAcknowledgments> fetchByRetryCount(Integer... values) {
        // With no arguments this returns no rows rather than all of them, because the IN list is
        // empty.
        return fetch(com.calvitra.documentstore.db.tables.SseMessageAcknowledgments.SSE_MESSAGE_ACKNOWLEDGMENTS.RETRY_COUNT, values);
    }
}
