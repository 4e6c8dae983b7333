/*
 * Wraps one row of the SseConnections table as a jOOQ updatable record, reading and writing nine
 * columns by fixed position, from id at 0 to closedAt at 8. The constructors share one pattern:
 * bind to the table, set every position in column order, then reset change flags. The record is
 * then ready to be inserted or updated through an attached context.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SseConnections;

import java.time.LocalDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The casts in key() cause the raw and unchecked warnings, and constructors calling overridable
 * setters cause this-escape.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseConnectionsRecord extends UpdatableRecordImpl<SseConnectionsRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Integer value) {
        set(0, value);
    }

    public Integer getId() {
        return (Integer) get(0);
    }

    public void setConnectionId(String value) {
        set(1, value);
    }

    public String getConnectionId() {
        return (String) get(1);
    }

    public void setUserId(String value) {
        set(2, value);
    }

    public String getUserId() {
        return (String) get(2);
    }

    public void setInstanceId(String value) {
        set(3, value);
    }

    public String getInstanceId() {
        return (String) get(3);
    }

    public void setFlowId(String value) {
        set(4, value);
    }

    public String getFlowId() {
        return (String) get(4);
    }

    public void setIsActive(Boolean value) {
        set(5, value);
    }

    public Boolean getIsActive() {
        // Returns a boxed Boolean that is null when unset, so assigning it straight to a boolean
        // throws NullPointerException.
        return (Boolean) get(5);
    }

    public void setCreatedAt(LocalDateTime value) {
        set(6, value);
    }

    public LocalDateTime getCreatedAt() {
        // createdAt, lastHeartbeat and closedAt are LocalDateTime values with no offset. Every
        // writer must use the same zone, or comparisons between these times, such as heartbeat
        // age, come out wrong.
        return (LocalDateTime) get(6);
    }

    public void setLastHeartbeat(LocalDateTime value) {
        set(7, value);
    }

    public LocalDateTime getLastHeartbeat() {
        return (LocalDateTime) get(7);
    }

    public void setClosedAt(LocalDateTime value) {
        set(8, value);
    }

    public LocalDateTime getClosedAt() {
        return (LocalDateTime) get(8);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------
    @Override
    public Record1<Integer> key() {
        // id is the only Integer column here; the raw cast is not checked at runtime.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------
    /**
     * Create a detached SseConnectionsRecord
     */
    public SseConnectionsRecord() {
        super(SseConnections.SSE_CONNECTIONS);
    }

    /**
     * Create a detached, initialised SseConnectionsRecord
     */
    public SseConnectionsRecord(Integer id, String connectionId, String userId, String instanceId, String flowId, Boolean isActive, LocalDateTime createdAt, LocalDateTime lastHeartbeat, LocalDateTime closedAt) {
        super(SseConnections.SSE_CONNECTIONS);

        setId(id);
        setConnectionId(connectionId);
        setUserId(userId);
        setInstanceId(instanceId);
        setFlowId(flowId);
        setIsActive(isActive);
        setCreatedAt(createdAt);
        setLastHeartbeat(lastHeartbeat);
        setClosedAt(closedAt);
        // The setters raised a change flag on all nine fields; this resets those flags according
        // to which values are null.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised SseConnectionsRecord
     */
    public SseConnectionsRecord(com.calvitra.documentstore.db.tables.pojos.SseConnections value) {
        super(SseConnections.SSE_CONNECTIONS);

        // A null POJO leaves the record blank, matching the no-argument constructor.
        if (value != null) {
            setId(value.getId());
            setConnectionId(value.getConnectionId());
            setUserId(value.getUserId());
            setInstanceId(value.getInstanceId());
            setFlowId(value.getFlowId());
            setIsActive(value.getIsActive());
            setCreatedAt(value.getCreatedAt());
            setLastHeartbeat(value.getLastHeartbeat());
            setClosedAt(value.getClosedAt());
            resetChangedOnNotNull();
        }
    }
}
