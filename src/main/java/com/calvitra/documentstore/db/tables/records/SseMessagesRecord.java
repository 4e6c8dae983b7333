/*
 * Carries one row of the SseMessages table as a jOOQ updatable record of ten positional columns,
 * from id at 0 to idempotencyKey at 9. Getters cast each position back to its type, with payload
 * held as a jOOQ JSONB wrapper. The initialising constructors run every setter in column order and
 * then reset change flags, so the constructor order, the indices and the table's field order must
 * stay aligned.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SseMessages;

import java.time.LocalDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseMessagesRecord extends UpdatableRecordImpl<SseMessagesRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Integer value) {
        set(0, value);
    }

    public Integer getId() {
        return (Integer) get(0);
    }

    public void setMessageId(String value) {
        set(1, value);
    }

    public String getMessageId() {
        return (String) get(1);
    }

    public void setConnectionId(String value) {
        set(2, value);
    }

    public String getConnectionId() {
        return (String) get(2);
    }

    public void setUserId(String value) {
        set(3, value);
    }

    public String getUserId() {
        return (String) get(3);
    }

    public void setFlowId(String value) {
        set(4, value);
    }

    public String getFlowId() {
        return (String) get(4);
    }

    public void setEventType(String value) {
        set(5, value);
    }

    public String getEventType() {
        return (String) get(5);
    }

    public void setPayload(JSONB value) {
        set(6, value);
    }

    public JSONB getPayload() {
        // The JSONB text is passed through as stored; this record does not parse or check it.
        return (JSONB) get(6);
    }

    public void setInstanceId(String value) {
        set(7, value);
    }

    public String getInstanceId() {
        return (String) get(7);
    }

    public void setCreatedAt(LocalDateTime value) {
        set(8, value);
    }

    public LocalDateTime getCreatedAt() {
        // createdAt is a LocalDateTime with no offset, so ordering messages by it assumes every
        // writer used the same zone.
        return (LocalDateTime) get(8);
    }

    public void setIdempotencyKey(String value) {
        set(9, value);
    }

    public String getIdempotencyKey() {
        // Nothing in this record checks idempotencyKey for uniqueness; any such rule lives in the
        // table or in callers.
        return (String) get(9);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------
    @Override
    public Record1<Integer> key() {
        // id is the only Integer column, and the raw cast performs no runtime check.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------
    /**
     * Create a detached SseMessagesRecord
     */
    public SseMessagesRecord() {
        super(SseMessages.SSE_MESSAGES);
    }

    /**
     * Create a detached, initialised SseMessagesRecord
     */
    public SseMessagesRecord(Integer id, String messageId, String connectionId, String userId, String flowId, String eventType, JSONB payload, String instanceId, LocalDateTime createdAt, String idempotencyKey) {
        super(SseMessages.SSE_MESSAGES);

        setId(id);
        setMessageId(messageId);
        setConnectionId(connectionId);
        setUserId(userId);
        setFlowId(flowId);
        setEventType(eventType);
        setPayload(payload);
        setInstanceId(instanceId);
        setCreatedAt(createdAt);
        setIdempotencyKey(idempotencyKey);
        // This resets the change flags raised by the ten setters according to which values are
        // null.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised SseMessagesRecord
     */
    public SseMessagesRecord(com.calvitra.documentstore.db.tables.pojos.SseMessages value) {
        super(SseMessages.SSE_MESSAGES);

        // With a null POJO no setter runs and the record remains blank.
        if (value != null) {
            setId(value.getId());
            setMessageId(value.getMessageId());
            setConnectionId(value.getConnectionId());
            setUserId(value.getUserId());
            setFlowId(value.getFlowId());
            setEventType(value.getEventType());
            setPayload(value.getPayload());
            setInstanceId(value.getInstanceId());
            setCreatedAt(value.getCreatedAt());
            setIdempotencyKey(value.getIdempotencyKey());
            resetChangedOnNotNull();
        }
    }
}
