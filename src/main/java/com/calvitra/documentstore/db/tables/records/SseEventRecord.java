/*
 * Represents one row of the SseEvent table as a jOOQ updatable record identified by a two-part
 * key. Ten columns are reached by fixed position, and the constructors set them in that order
 * before resetting change flags. payload is held as a jOOQ JSONB value and wireData as a plain
 * string, and nothing here converts one into the other.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SseEvent;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.JSONB;
import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseEventRecord extends UpdatableRecordImpl<SseEventRecord> {

    private static final long serialVersionUID = 1L;

    public void setRunId(UUID value) {
        set(0, value);
    }

    public UUID getRunId() {
        return (UUID) get(0);
    }

    public void setSequenceNo(Long value) {
        set(1, value);
    }

    public Long getSequenceNo() {
        // sequenceNo is a boxed Long at position 1; an unset value comes back as null, not zero.
        return (Long) get(1);
    }

    public void setEventId(String value) {
        set(2, value);
    }

    public String getEventId() {
        return (String) get(2);
    }

    public void setEventName(String value) {
        set(3, value);
    }

    public String getEventName() {
        return (String) get(3);
    }

    public void setSchemaVersion(Integer value) {
        set(4, value);
    }

    public Integer getSchemaVersion() {
        return (Integer) get(4);
    }

    public void setPayload(JSONB value) {
        set(5, value);
    }

    public JSONB getPayload() {
        // JSONB wraps JSON text, and this record neither parses nor validates it, so malformed
        // content shows up only where something parses it.
        return (JSONB) get(5);
    }

    public void setWireData(String value) {
        set(6, value);
    }

    public String getWireData() {
        return (String) get(6);
    }

    public void setIdempotencyKey(String value) {
        set(7, value);
    }

    public String getIdempotencyKey() {
        return (String) get(7);
    }

    public void setTerminalState(String value) {
        set(8, value);
    }

    public String getTerminalState() {
        return (String) get(8);
    }

    public void setCreatedAt(OffsetDateTime value) {
        set(9, value);
    }

    public OffsetDateTime getCreatedAt() {
        return (OffsetDateTime) get(9);
    }

    @Override
    public Record2<UUID, Long> key() {
        return (Record2) super.key();
    }

    public SseEventRecord() {
        super(SseEvent.SSE_EVENT);
    }

    // eventId, eventName, wireData, idempotencyKey and terminalState are all String, so an
    // out-of-order argument compiles and lands in the wrong column.
    public SseEventRecord(UUID runId, Long sequenceNo, String eventId, String eventName, Integer schemaVersion, JSONB payload, String wireData, String idempotencyKey, String terminalState, OffsetDateTime createdAt) {
        super(SseEvent.SSE_EVENT);

        setRunId(runId);
        setSequenceNo(sequenceNo);
        setEventId(eventId);
        setEventName(eventName);
        setSchemaVersion(schemaVersion);
        setPayload(payload);
        setWireData(wireData);
        setIdempotencyKey(idempotencyKey);
        setTerminalState(terminalState);
        setCreatedAt(createdAt);
        // After all ten setters flag their fields, this call resets the flags according to which
        // values are null.
        resetChangedOnNotNull();
    }

    public SseEventRecord(com.calvitra.documentstore.db.tables.pojos.SseEvent value) {
        super(SseEvent.SSE_EVENT);

        // A null POJO means no setters run and no columns are flagged.
        if (value != null) {
            setRunId(value.getRunId());
            setSequenceNo(value.getSequenceNo());
            setEventId(value.getEventId());
            setEventName(value.getEventName());
            setSchemaVersion(value.getSchemaVersion());
            setPayload(value.getPayload());
            setWireData(value.getWireData());
            setIdempotencyKey(value.getIdempotencyKey());
            setTerminalState(value.getTerminalState());
            setCreatedAt(value.getCreatedAt());
            resetChangedOnNotNull();
        }
    }
}
