/*
 * Holds one sse_run row as a mutable jOOQ record keyed by run_id, with typed getters and setters
 * that read and write the record's value slots by position. Each accessor pair is bound to a fixed
 * index from 0 to 18. Those indexes must follow the column order of SseRun.SSE_RUN, because every
 * getter casts its slot to the Java type of that column. A record starts detached from any
 * database configuration. The two filling constructors copy either explicit arguments or a SseRun
 * POJO into the slots, then clear the change flags that would make an insert send nulls for NOT
 * NULL columns.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SseRun;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * "this-escape" is silenced because the constructors call the public setters while the object is
 * still being built, and "rawtypes" and "unchecked" cover the raw Record1 cast in key().
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseRunRecord extends UpdatableRecordImpl<SseRunRecord> {

    // jOOQ records are Serializable, so the record carries a fixed serial version; changing it
    // stops earlier serialised instances from being read back.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>sse_run.run_id</code>.
     */
    public void setRunId(UUID value) {
        set(0, value);
    }

    /**
     * Getter for <code>sse_run.run_id</code>.
     */
    public UUID getRunId() {
        // Slot 0 is the primary key column, and it returns null until it is set or fetched; the
        // cast holds because only setRunId or a fetch of this table writes a value into that slot.
        return (UUID) get(0);
    }

    /**
     * Setter for <code>sse_run.flow_type</code>.
     */
    public void setFlowType(String value) {
        set(1, value);
    }

    /**
     * Getter for <code>sse_run.flow_type</code>.
     */
    public String getFlowType() {
        // Like every getter here, this returns null on a record made with the no-argument
        // constructor and never filled.
        return (String) get(1);
    }

    /**
     * Setter for <code>sse_run.workspace_id</code>.
     */
    public void setWorkspaceId(Integer value) {
        set(2, value);
    }

    /**
     * Getter for <code>sse_run.workspace_id</code>.
     */
    public Integer getWorkspaceId() {
        // The value is a boxed Integer, so unboxing it to int throws a NullPointerException when
        // the column is unset or SQL NULL.
        return (Integer) get(2);
    }

    /**
     * Setter for <code>sse_run.resource_type</code>.
     */
    public void setResourceType(String value) {
        set(3, value);
    }

    /**
     * Getter for <code>sse_run.resource_type</code>.
     */
    public String getResourceType() {
        // resource_type and resource_id in slots 3 and 4 are plain strings, and no format is
        // checked on either set or get.
        return (String) get(3);
    }

    /**
     * Setter for <code>sse_run.resource_id</code>.
     */
    public void setResourceId(String value) {
        set(4, value);
    }

    /**
     * Getter for <code>sse_run.resource_id</code>.
     */
    public String getResourceId() {
        return (String) get(4);
    }

    /**
     * Setter for <code>sse_run.attempt_key</code>.
     */
    public void setAttemptKey(String value) {
        set(5, value);
    }

    /**
     * Getter for <code>sse_run.attempt_key</code>.
     */
    public String getAttemptKey() {
        // attempt_key is an ordinary String slot; this class does not make it unique or combine it
        // with any other column.
        return (String) get(5);
    }

    /**
     * Setter for <code>sse_run.audience_mode</code>.
     */
    public void setAudienceMode(String value) {
        set(6, value);
    }

    /**
     * Getter for <code>sse_run.audience_mode</code>.
     */
    public String getAudienceMode() {
        // audience_mode and state are free text here, with no list of allowed values, so a wrong
        // spelling is only caught by a database constraint, if one exists.
        return (String) get(6);
    }

    /**
     * Setter for <code>sse_run.state</code>.
     */
    public void setState(String value) {
        set(7, value);
    }

    /**
     * Getter for <code>sse_run.state</code>.
     */
    public String getState() {
        return (String) get(7);
    }

    /**
     * Setter for <code>sse_run.last_sequence</code>.
     */
    public void setLastSequence(Long value) {
        set(8, value);
    }

    /**
     * Getter for <code>sse_run.last_sequence</code>.
     */
    public Long getLastSequence() {
        // This is a Long rather than a long, so an unset value reaches the caller as null instead
        // of 0.
        return (Long) get(8);
    }

    /**
     * Setter for <code>sse_run.created_at</code>.
     */
    public void setCreatedAt(OffsetDateTime value) {
        set(9, value);
    }

    /**
     * Getter for <code>sse_run.created_at</code>.
     */
    public OffsetDateTime getCreatedAt() {
        return (OffsetDateTime) get(9);
    }

    /**
     * Setter for <code>sse_run.terminal_at</code>.
     */
    public void setTerminalAt(OffsetDateTime value) {
        set(10, value);
    }

    /**
     * Getter for <code>sse_run.terminal_at</code>.
     */
    public OffsetDateTime getTerminalAt() {
        // terminal_at and the other terminal_ slots (indexes 10 and 13 to 18) are independent
        // values, and nothing in this class keeps them consistent with one another or with state.
        return (OffsetDateTime) get(10);
    }

    /**
     * Setter for <code>sse_run.events_expire_at</code>.
     */
    public void setEventsExpireAt(OffsetDateTime value) {
        set(11, value);
    }

    /**
     * Getter for <code>sse_run.events_expire_at</code>.
     */
    public OffsetDateTime getEventsExpireAt() {
        return (OffsetDateTime) get(11);
    }

    /**
     * Setter for <code>sse_run.snapshot_expires_at</code>.
     */
    public void setSnapshotExpiresAt(OffsetDateTime value) {
        set(12, value);
    }

    /**
     * Getter for <code>sse_run.snapshot_expires_at</code>.
     */
    public OffsetDateTime getSnapshotExpiresAt() {
        // events_expire_at and snapshot_expires_at are separate timestamps, and this record never
        // derives one from the other or from created_at.
        return (OffsetDateTime) get(12);
    }

    /**
     * Setter for <code>sse_run.terminal_sequence</code>.
     */
    public void setTerminalSequence(Long value) {
        set(13, value);
    }

    /**
     * Getter for <code>sse_run.terminal_sequence</code>.
     */
    public Long getTerminalSequence() {
        return (Long) get(13);
    }

    /**
     * Setter for <code>sse_run.terminal_event_id</code>.
     */
    public void setTerminalEventId(String value) {
        set(14, value);
    }

    /**
     * Getter for <code>sse_run.terminal_event_id</code>.
     */
    public String getTerminalEventId() {
        return (String) get(14);
    }

    /**
     * Setter for <code>sse_run.terminal_event_name</code>.
     */
    public void setTerminalEventName(String value) {
        set(15, value);
    }

    /**
     * Getter for <code>sse_run.terminal_event_name</code>.
     */
    public String getTerminalEventName() {
        return (String) get(15);
    }

    /**
     * Setter for <code>sse_run.terminal_schema_version</code>.
     */
    public void setTerminalSchemaVersion(Integer value) {
        set(16, value);
    }

    /**
     * Getter for <code>sse_run.terminal_schema_version</code>.
     */
    public Integer getTerminalSchemaVersion() {
        // This is a boxed Integer, null when unset, like the other numeric slots.
        return (Integer) get(16);
    }

    /**
     * Setter for <code>sse_run.terminal_payload</code>.
     */
    public void setTerminalPayload(JSONB value) {
        set(17, value);
    }

    /**
     * Getter for <code>sse_run.terminal_payload</code>.
     */
    public JSONB getTerminalPayload() {
        // Slot 17 holds a jOOQ JSONB wrapper, not a parsed object, and callers read its text
        // through JSONB.data().
        return (JSONB) get(17);
    }

    /**
     * Setter for <code>sse_run.terminal_wire_data</code>.
     */
    public void setTerminalWireData(String value) {
        set(18, value);
    }

    /**
     * Getter for <code>sse_run.terminal_wire_data</code>.
     */
    public String getTerminalWireData() {
        // This is the last slot, at index 18; a column added to the table needs the next index
        // here and in both filling constructors.
        return (String) get(18);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<UUID> key() {
        // super.key() returns a record of the primary key columns, and the raw cast to
        // Record1<UUID> is right only because that key is the single run_id column.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached SseRunRecord
     */
    public SseRunRecord() {
        // The table reference supplies the 19 fields. The record is detached, so store() or
        // update() needs a DSLContext-created record or an attach() call first.
        super(SseRun.SSE_RUN);
    }

    /**
     * Create a detached, initialised SseRunRecord
     */
    public SseRunRecord(UUID runId, String flowType, Integer workspaceId, String resourceType, String resourceId, String attemptKey, String audienceMode, String state, Long lastSequence, OffsetDateTime createdAt, OffsetDateTime terminalAt, OffsetDateTime eventsExpireAt, OffsetDateTime snapshotExpiresAt, Long terminalSequence, String terminalEventId, String terminalEventName, Integer terminalSchemaVersion, JSONB terminalPayload, String terminalWireData) {
        super(SseRun.SSE_RUN);

        // Each setter marks its slot as changed, even when the value is null, which is why the
        // flags are adjusted after the last call.
        setRunId(runId);
        setFlowType(flowType);
        setWorkspaceId(workspaceId);
        setResourceType(resourceType);
        setResourceId(resourceId);
        setAttemptKey(attemptKey);
        setAudienceMode(audienceMode);
        setState(state);
        setLastSequence(lastSequence);
        setCreatedAt(createdAt);
        setTerminalAt(terminalAt);
        setEventsExpireAt(eventsExpireAt);
        setSnapshotExpiresAt(snapshotExpiresAt);
        setTerminalSequence(terminalSequence);
        setTerminalEventId(terminalEventId);
        setTerminalEventName(terminalEventName);
        setTerminalSchemaVersion(terminalSchemaVersion);
        setTerminalPayload(terminalPayload);
        setTerminalWireData(terminalWireData);
        // Clears the change flag on slots that hold null for columns declared NOT NULL, so a later
        // insert leaves those columns out and the database defaults apply. For example, if
        // created_at is NOT NULL and null is passed for it, the INSERT omits created_at.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised SseRunRecord
     */
    public SseRunRecord(com.calvitra.documentstore.db.tables.pojos.SseRun value) {
        super(SseRun.SSE_RUN);

        // A null POJO skips the whole copy and leaves every slot null and unflagged, which is the
        // same state as the no-argument constructor.
        if (value != null) {
            // Copies each of the 19 POJO getters into the slot of the same column, in the same
            // order as the explicit-value constructor.
            setRunId(value.getRunId());
            setFlowType(value.getFlowType());
            setWorkspaceId(value.getWorkspaceId());
            setResourceType(value.getResourceType());
            setResourceId(value.getResourceId());
            setAttemptKey(value.getAttemptKey());
            setAudienceMode(value.getAudienceMode());
            setState(value.getState());
            setLastSequence(value.getLastSequence());
            setCreatedAt(value.getCreatedAt());
            setTerminalAt(value.getTerminalAt());
            setEventsExpireAt(value.getEventsExpireAt());
            setSnapshotExpiresAt(value.getSnapshotExpiresAt());
            setTerminalSequence(value.getTerminalSequence());
            setTerminalEventId(value.getTerminalEventId());
            setTerminalEventName(value.getTerminalEventName());
            setTerminalSchemaVersion(value.getTerminalSchemaVersion());
            setTerminalPayload(value.getTerminalPayload());
            setTerminalWireData(value.getTerminalWireData());
            // This is called only inside the branch, because a null POJO sets no flags that would
            // need clearing.
            resetChangedOnNotNull();
        }
    }
}
