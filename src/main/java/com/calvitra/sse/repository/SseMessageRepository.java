/*
 * Stores and queries SSE messages in sse_messages through jOOQ, using string column names rather
 * than generated classes. save deduplicates by idempotency key and user before it inserts. The
 * finders replay messages to a connection or flow, in created_at order. The raw SQL queries join
 * sse_message_acknowledgments and treat a missing acknowledgment as undelivered. Payloads travel
 * as PostgreSQL PGobject values with type jsonb: they are built by createJsonbPayload, stored by a
 * cast to JSONB, and rebuilt by convertToPGobject in mapToEntity, which every read path shares.
 */
package com.calvitra.sse.repository;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.table;
import static org.jooq.impl.DSL.val;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.sse.entity.SseMessage;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Result;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for SSE message operations using jOOQ
 */
@Repository
@RequiredArgsConstructor
@Slf4j
public class SseMessageRepository {

    // Field names as constants
    public static final String MESSAGE_ID_FIELD = "message_id";
    /**
     * These names are used directly as column identifiers, so each must match the table column
     * exactly.
     */
    public static final String CONNECTION_ID_FIELD = "connection_id";
    public static final String USER_ID_FIELD = "user_id";
    public static final String FLOW_ID_FIELD = "flow_id";
    public static final String EVENT_TYPE_FIELD = "event_type";
    public static final String PAYLOAD_FIELD = "payload";
    public static final String INSTANCE_ID_FIELD = "instance_id";
    public static final String IDEMPOTENCY_KEY_FIELD = "idempotency_key";
    public static final String CREATED_AT_FIELD = "created_at";

    private final DSLContext dslContext;
    private final ObjectMapper objectMapper;

    // Table constant - using String table name for jOOQ operations
    private static final String TABLE_NAME = "sse_messages";

    /**
     * Insert a new SSE message
     */
    @Transactional
    public SseMessage save(SseMessage message) {
        try {
            // Check if message with same idempotency key already exists
            if (message.getIdempotencyKey() != null) {
                // Deduplication is scoped to the user: the same key under another user does not
                // match and leads to a new row.
                Optional<SseMessage> existing = findByIdempotencyKey(
                    message.getIdempotencyKey(), 
                    message.getUserId()
                );
                if (existing.isPresent()) {
                    log.debug("Message with idempotency key {} already exists, returning existing message", 
                        message.getIdempotencyKey());
                    // The stored message is returned as is, so field values in the new message are
                    // discarded.
                    return existing.get();
                }
            }

            // Insert the message with returning clause
            Record dbRecord = dslContext.insertInto(table(TABLE_NAME))
                    .set(field(MESSAGE_ID_FIELD), message.getMessageId())
                    .set(field(CONNECTION_ID_FIELD), message.getConnectionId())
                    .set(field(USER_ID_FIELD), message.getUserId())
                    .set(field(FLOW_ID_FIELD), message.getFlowId())
                    .set(field(EVENT_TYPE_FIELD), message.getEventType())
                    .set(field(PAYLOAD_FIELD), val(message.getPayload() != null ? 
                        message.getPayload().getValue() : null).cast(SQLDataType.JSONB))
                    .set(field(INSTANCE_ID_FIELD), message.getInstanceId())
                    .set(field(IDEMPOTENCY_KEY_FIELD), message.getIdempotencyKey())
                    .set(field(CREATED_AT_FIELD), LocalDateTime.now())
                    .returning(field("id", Integer.class),
                               field(MESSAGE_ID_FIELD, String.class),
                               field(CONNECTION_ID_FIELD, String.class),
                               field(USER_ID_FIELD, String.class),
                               field(FLOW_ID_FIELD, String.class),
                               field(EVENT_TYPE_FIELD, String.class),
                               field(PAYLOAD_FIELD, JSONB.class),
                               field(INSTANCE_ID_FIELD, String.class),
                               field(IDEMPOTENCY_KEY_FIELD, String.class),
                               field(CREATED_AT_FIELD, Timestamp.class))
                .fetchOne();
            
            // The RETURNING list reads back the same columns that mapToEntity reads, with matching
            // Java types, so the saved entity includes the database-assigned id.
            if (dbRecord == null) {
                log.error("Insert returned null record for message: {}", message.getMessageId());
                throw new RuntimeException("Failed to save SSE message - insert returned null");
            }
            
            log.debug("Successfully saved SSE message with id: {}", dbRecord.get(field("id", Integer.class)));
            return mapToEntity(dbRecord);
            
        } catch (Exception e) {
            // This also wraps the exception for a null record thrown above, so that one ends up
            // nested twice.
            log.error("Error saving SSE message", e);
            throw new RuntimeException("Failed to save SSE message", e);
        }
    }

    /**
     * Find message by idempotency key
     */
    public Optional<SseMessage> findByIdempotencyKey(String idempotencyKey, String userId) {
        // fetchOne expects at most one row for the key and user pair; jOOQ throws when more than
        // one matches.
        Record dbRecord = dslContext
                .selectFrom(table(TABLE_NAME))
                .where(field(IDEMPOTENCY_KEY_FIELD).eq(idempotencyKey))
                .and(field(USER_ID_FIELD).eq(userId))
                .fetchOne();
        
        return Optional.ofNullable(dbRecord)
                .map(this::mapToEntity);
    }

    /**
     * Find messages for a connection
     */
    public List<SseMessage> findByConnectionId(String connectionId) {
        // Ordering by created_at replays messages in the order the application stamped them on
        // insert.
        return dslContext
                .selectFrom(table(TABLE_NAME))
                .where(field(CONNECTION_ID_FIELD).eq(connectionId))
                .orderBy(field(CREATED_AT_FIELD))
                .fetch()
                .map(this::mapToEntity);
    }

    /**
     * Find messages by flow ID
     */
    public List<SseMessage> findByFlowId(String flowId) {
        return dslContext
                .selectFrom(table(TABLE_NAME))
                .where(field(FLOW_ID_FIELD).eq(flowId))
                .orderBy(field(CREATED_AT_FIELD))
                .fetch()
                .map(this::mapToEntity);
    }

    /**
     * Find messages by flow ID and user ID
     */
    public List<SseMessage> findByFlowIdAndUserId(String flowId, String userId) {
        return dslContext
                .selectFrom(table(TABLE_NAME))
                .where(field(FLOW_ID_FIELD).eq(flowId))
                .and(field(USER_ID_FIELD).eq(userId))
                .orderBy(field(CREATED_AT_FIELD))
                .fetch()
                .map(this::mapToEntity);
    }

    /**
     * Find messages by user ID created after a timestamp
     */
    public List<SseMessage> findByUserIdAfterTimestamp(String userId, LocalDateTime after) {
        // The comparison is strict, so a message stamped exactly at the given time is excluded.
        return dslContext
                .selectFrom(table(TABLE_NAME))
                .where(field(USER_ID_FIELD).eq(userId))
                .and(field(CREATED_AT_FIELD).greaterThan(after))
                .orderBy(field(CREATED_AT_FIELD))
                .fetch()
                .map(this::mapToEntity);
    }

    /**
     * Find undelivered messages for a connection and user whose flowId matches the given one or is null.
     * This excludes messages that have already been acknowledged
     */
    public List<SseMessage> findUndeliveredMessagesForUser(String userId, String connectionId, String flowId) {
        // The left join with a.id IS NULL keeps only messages that have no acknowledgment from
        // this connection. The flow test keeps messages for the given flow and flow-less ones: for
        // flowId "f1" it returns f1 and null-flow messages, and for a null flowId only null-flow
        // messages.
        String sql = """
            SELECT m.* FROM sse_messages m
            LEFT JOIN sse_message_acknowledgments a ON m.message_id = a.message_id AND a.connection_id = ?
            WHERE m.user_id = ?
            AND (m.flow_id IS NOT DISTINCT FROM ? OR m.flow_id IS NULL)
            AND a.id IS NULL
            ORDER BY m.created_at
            """;
        
        // Bind values follow placeholder order: connection id in the join, then user id, then flow
        // id.
        Result<Record> result = dslContext.fetch(sql, connectionId, userId, flowId);
        
        return result.map(this::mapToEntity);
    }

    /**
     * Find all connections that have undelivered messages
     */
    public List<String> findConnectionsWithUndeliveredMessages() {
        // Pairs each active connection with its user's messages for the same flow or no flow, and
        // keeps the pair when that connection has not acknowledged the message. DISTINCT collapses
        // the many unacknowledged messages of one connection into a single id.
        String sql = """
            SELECT DISTINCT c.connection_id
            FROM sse_connections c
            INNER JOIN sse_messages m ON m.user_id = c.user_id
            AND (m.flow_id IS NOT DISTINCT FROM c.flow_id OR m.flow_id IS NULL)
            LEFT JOIN sse_message_acknowledgments a ON m.message_id = a.message_id AND a.connection_id = c.connection_id
            WHERE c.is_active = true
            AND a.id IS NULL
            """;
        
        return dslContext.fetch(sql)
                .map(r -> r.get(0, String.class));
    }

    /**
     * Find messages for a flow after a specific message ID
     */
    public List<SseMessage> findMessagesForFlowAfterMessageId(String flowId, String messageId, String userId) {
        // First get the ID of the reference message
        Record1<Integer> refRecord = dslContext
                .select(field("id", Integer.class))
                .from(table(TABLE_NAME))
                .where(field(MESSAGE_ID_FIELD).eq(messageId))
                .and(field(USER_ID_FIELD).eq(userId))
                .fetchOne();
        
        // The reference lookup is not limited to the flow, and an unknown message id falls back to
        // the user's whole flow history.
        if (refRecord == null) {
            // If message not found, return all messages for the flow
            return findByFlowIdAndUserId(flowId, userId);
        }
        
        // "After" is decided by the surrogate id, not by time: with a reference id of 42 this
        // returns ids 43 and up, then sorts them by created_at.
        return dslContext
                .selectFrom(table(TABLE_NAME))
                .where(field(FLOW_ID_FIELD).eq(flowId))
                .and(field(USER_ID_FIELD).eq(userId))
                .and(field("id").greaterThan(refRecord.value1()))
                .orderBy(field(CREATED_AT_FIELD))
                .fetch()
                .map(this::mapToEntity);
    }

    /**
     * Find messages for a flow after a specific timestamp
     */
    public List<SseMessage> findMessagesForFlowAfterTimestamp(String flowId, LocalDateTime after) {
        // Unlike the other flow finders this one does not filter by user, so it returns every
        // user's messages in the flow.
        return dslContext
                .selectFrom(table(TABLE_NAME))
                .where(field(FLOW_ID_FIELD).eq(flowId))
                .and(field(CREATED_AT_FIELD).greaterThan(after))
                .orderBy(field(CREATED_AT_FIELD))
                .fetch()
                .map(this::mapToEntity);
    }

    /**
     * Delete acknowledged messages for a specific flow.
     * This removes the core entity (sse_messages) once their acknowledgments have been written.
     */
    @Transactional
    public int deleteAcknowledgedMessagesByFlowId(String flowId) {
        // A message counts as acknowledged when any connection has acknowledged it; its
        // acknowledgment rows go with it (the foreign key cascades).
        String sql = """
                DELETE FROM sse_messages m
                WHERE m.flow_id = ?
                AND EXISTS (
                    SELECT 1 FROM sse_message_acknowledgments a
                    WHERE a.message_id = m.message_id
                )
                """;
        int deleted = dslContext.execute(sql, flowId);
        log.debug("Deleted {} acknowledged messages for flowId={}", deleted, flowId);
        return deleted;
    }

    /**
     * Delete ALL messages for a specific flow, regardless of whether they were acknowledged.
     */
    @Transactional
    public int deleteAllMessagesByFlowId(String flowId) {
        // The returned count lets callers log or check how many rows were removed.
        String sql = "DELETE FROM sse_messages WHERE flow_id = ?";
        int deleted = dslContext.execute(sql, flowId);
        log.debug("Deleted all {} messages for flowId={}", deleted, flowId);
        return deleted;
    }

    /**
     * Create a PGobject for JSONB type
     */
    public org.postgresql.util.PGobject createJsonbPayload(Object data) {
        try {
            org.postgresql.util.PGobject pgObject = new org.postgresql.util.PGobject();
            pgObject.setType("jsonb");
            // Serialising with the shared ObjectMapper gives the JSON text that save later casts
            // to JSONB.
            pgObject.setValue(objectMapper.writeValueAsString(data));
            return pgObject;
        } catch (Exception e) {
            log.error("Error creating JSONB payload", e);
            throw new RuntimeException("Failed to create JSONB payload", e);
        }
    }

    /**
     * Parse JSONB payload
     */
    @SuppressWarnings("unchecked")
    public <T> T parseJsonbPayload(org.postgresql.util.PGobject payload, Class<T> clazz) {
        try {
            // Both a missing object and an empty value give null rather than an error.
            if (payload == null || payload.getValue() == null) {
                return null;
            }
            return objectMapper.readValue(payload.getValue(), clazz);
        } catch (Exception e) {
            log.error("Error parsing JSONB payload", e);
            throw new RuntimeException("Failed to parse JSONB payload", e);
        }
    }

    /**
     * Parse JSONB payload to Map
     */
    public Map<String, Object> parseJsonbPayloadAsMap(org.postgresql.util.PGobject payload) {
        // Map.class is raw, so the result is an unchecked Map whose nested values are whatever
        // Jackson produced from the JSON.
        return parseJsonbPayload(payload, Map.class);
    }

    /**
     * Map a jOOQ record to entity
     */
    private SseMessage mapToEntity(Record dataRecord) {
        // The mapping reads unqualified column names, so it serves full-row selects, the raw m.*
        // queries and the RETURNING record alike.
        Timestamp createdAtTs = dataRecord.get(field(CREATED_AT_FIELD, Timestamp.class));
        
        return SseMessage.builder()
                .id(dataRecord.get(field("id", Integer.class)))
                .messageId(dataRecord.get(field(MESSAGE_ID_FIELD, String.class)))
                .connectionId(dataRecord.get(field(CONNECTION_ID_FIELD, String.class)))
                .userId(dataRecord.get(field(USER_ID_FIELD, String.class)))
                .flowId(dataRecord.get(field(FLOW_ID_FIELD, String.class)))
                .eventType(dataRecord.get(field(EVENT_TYPE_FIELD, String.class)))
                .payload(convertToPGobject(dataRecord.get(field(PAYLOAD_FIELD, JSONB.class))))
                .instanceId(dataRecord.get(field(INSTANCE_ID_FIELD, String.class)))
                .idempotencyKey(dataRecord.get(field(IDEMPOTENCY_KEY_FIELD, String.class)))
                .createdAt(createdAtTs != null ? 
                    createdAtTs.toLocalDateTime() : null)
                .build();
    }

    /**
     * Convert JSONB to PGobject
     */
    private org.postgresql.util.PGobject convertToPGobject(JSONB jsonb) {
        // A null JSONB column becomes a null payload, not an empty object.
        if (jsonb == null) {
            return null;
        }
        try {
            org.postgresql.util.PGobject pgObject = new org.postgresql.util.PGobject();
            pgObject.setType("jsonb");
            // data() yields the raw JSON text, so the payload keeps the stored JSON.
            pgObject.setValue(jsonb.data());
            return pgObject;
        } catch (Exception e) {
            log.error("Error converting JSONB to PGobject", e);
            throw new RuntimeException("Failed to convert JSONB to PGobject", e);
        }
    }
}
