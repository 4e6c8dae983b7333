/*
 * Holds one sse_subscription row as a mutable jOOQ record with typed accessors over 13 slots,
 * indexed 0 to 12 in the column order of SseSubscription.SSE_SUBSCRIPTION. The primary key is
 * subscription_id alone, and key() returns it as a one-column record. run_id is stored as a plain
 * UUID slot, and this class neither loads nor checks the related sse_run row. A record can be
 * built empty and detached, from explicit values, or copied from the SseSubscription POJO, and
 * change flags are cleared afterwards for nulls in NOT NULL columns.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.SseSubscription;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The constructors call public setters before construction ends, which raises the "this-escape"
 * warning, and the raw Record1 cast in key() raises the raw and unchecked warnings.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class SseSubscriptionRecord extends UpdatableRecordImpl<SseSubscriptionRecord> {

    // This is the fixed serial version for the Serializable record; changing it breaks reading
    // back records serialised under the old value.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>sse_subscription.subscription_id</code>.
     */
    public void setSubscriptionId(UUID value) {
        set(0, value);
    }

    /**
     * Getter for <code>sse_subscription.subscription_id</code>.
     */
    public UUID getSubscriptionId() {
        // Slot 0 holds the primary key, which stays null until it is set or fetched; the key()
        // override reads this column.
        return (UUID) get(0);
    }

    /**
     * Setter for <code>sse_subscription.connection_id</code>.
     */
    public void setConnectionId(String value) {
        set(1, value);
    }

    /**
     * Getter for <code>sse_subscription.connection_id</code>.
     */
    public String getConnectionId() {
        // connection_id is a String slot, unlike the UUID-typed subscription_id and run_id, so its
        // values are not parsed or checked as UUIDs.
        return (String) get(1);
    }

    /**
     * Setter for <code>sse_subscription.run_id</code>.
     */
    public void setRunId(UUID value) {
        set(2, value);
    }

    /**
     * Getter for <code>sse_subscription.run_id</code>.
     */
    public UUID getRunId() {
        // This has the same UUID type as SseRunRecord.getRunId, but nothing here ensures that a
        // run with this id exists.
        return (UUID) get(2);
    }

    /**
     * Setter for <code>sse_subscription.workspace_id</code>.
     */
    public void setWorkspaceId(Integer value) {
        set(3, value);
    }

    /**
     * Getter for <code>sse_subscription.workspace_id</code>.
     */
    public Integer getWorkspaceId() {
        // This is a boxed Integer that is null when unset, so unboxing without a check can throw.
        return (Integer) get(3);
    }

    /**
     * Setter for <code>sse_subscription.user_id</code>.
     */
    public void setUserId(String value) {
        set(4, value);
    }

    /**
     * Getter for <code>sse_subscription.user_id</code>.
     */
    public String getUserId() {
        return (String) get(4);
    }

    /**
     * Setter for <code>sse_subscription.instance_id</code>.
     */
    public void setInstanceId(String value) {
        set(5, value);
    }

    /**
     * Getter for <code>sse_subscription.instance_id</code>.
     */
    public String getInstanceId() {
        // user_id and instance_id in slots 4 and 5 are free-form strings with no format checks in
        // this class.
        return (String) get(5);
    }

    /**
     * Setter for <code>sse_subscription.flow_type</code>.
     */
    public void setFlowType(String value) {
        set(6, value);
    }

    /**
     * Getter for <code>sse_subscription.flow_type</code>.
     */
    public String getFlowType() {
        return (String) get(6);
    }

    /**
     * Setter for <code>sse_subscription.status</code>.
     */
    public void setStatus(String value) {
        set(7, value);
    }

    /**
     * Getter for <code>sse_subscription.status</code>.
     */
    public String getStatus() {
        // status is plain text, and no set of allowed values is enforced here.
        return (String) get(7);
    }

    /**
     * Setter for <code>sse_subscription.initial_sequence</code>.
     */
    public void setInitialSequence(Long value) {
        set(8, value);
    }

    /**
     * Getter for <code>sse_subscription.initial_sequence</code>.
     */
    public Long getInitialSequence() {
        // initial_sequence (slot 8) and last_written_sequence (slot 9) are independent Long slots,
        // and nothing here requires the second to be at or above the first.
        return (Long) get(8);
    }

    /**
     * Setter for <code>sse_subscription.last_written_sequence</code>.
     */
    public void setLastWrittenSequence(Long value) {
        set(9, value);
    }

    /**
     * Getter for <code>sse_subscription.last_written_sequence</code>.
     */
    public Long getLastWrittenSequence() {
        return (Long) get(9);
    }

    /**
     * Setter for <code>sse_subscription.created_at</code>.
     */
    public void setCreatedAt(OffsetDateTime value) {
        set(10, value);
    }

    /**
     * Getter for <code>sse_subscription.created_at</code>.
     */
    public OffsetDateTime getCreatedAt() {
        return (OffsetDateTime) get(10);
    }

    /**
     * Setter for <code>sse_subscription.lease_expires_at</code>.
     */
    public void setLeaseExpiresAt(OffsetDateTime value) {
        set(11, value);
    }

    /**
     * Getter for <code>sse_subscription.lease_expires_at</code>.
     */
    public OffsetDateTime getLeaseExpiresAt() {
        // lease_expires_at and closed_at are ordinary timestamp slots; this record does not
        // compare them with the current time or close itself.
        return (OffsetDateTime) get(11);
    }

    /**
     * Setter for <code>sse_subscription.closed_at</code>.
     */
    public void setClosedAt(OffsetDateTime value) {
        set(12, value);
    }

    /**
     * Getter for <code>sse_subscription.closed_at</code>.
     */
    public OffsetDateTime getClosedAt() {
        // This is the last slot, index 12; a new column would take index 13 here and in both
        // filling constructors.
        return (OffsetDateTime) get(12);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<UUID> key() {
        // The raw cast to Record1<UUID> holds only because the primary key is the single
        // subscription_id column.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached SseSubscriptionRecord
     */
    public SseSubscriptionRecord() {
        // The record is detached, so persisting it needs a DSLContext or an attach() call first.
        super(SseSubscription.SSE_SUBSCRIPTION);
    }

    /**
     * Create a detached, initialised SseSubscriptionRecord
     */
    public SseSubscriptionRecord(UUID subscriptionId, String connectionId, UUID runId, Integer workspaceId, String userId, String instanceId, String flowType, String status, Long initialSequence, Long lastWrittenSequence, OffsetDateTime createdAt, OffsetDateTime leaseExpiresAt, OffsetDateTime closedAt) {
        super(SseSubscription.SSE_SUBSCRIPTION);

        // Every setter flags its slot as changed, nulls included, until the reset call below.
        setSubscriptionId(subscriptionId);
        setConnectionId(connectionId);
        setRunId(runId);
        setWorkspaceId(workspaceId);
        setUserId(userId);
        setInstanceId(instanceId);
        setFlowType(flowType);
        setStatus(status);
        setInitialSequence(initialSequence);
        setLastWrittenSequence(lastWrittenSequence);
        setCreatedAt(createdAt);
        setLeaseExpiresAt(leaseExpiresAt);
        setClosedAt(closedAt);
        // Removes the change flag from null slots whose columns are NOT NULL, so an insert leaves
        // those columns out and database defaults apply instead of explicit nulls.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised SseSubscriptionRecord
     */
    public SseSubscriptionRecord(com.calvitra.documentstore.db.tables.pojos.SseSubscription value) {
        super(SseSubscription.SSE_SUBSCRIPTION);

        // With a null POJO nothing is copied, and the record stays empty and unflagged.
        if (value != null) {
            setSubscriptionId(value.getSubscriptionId());
            setConnectionId(value.getConnectionId());
            setRunId(value.getRunId());
            setWorkspaceId(value.getWorkspaceId());
            setUserId(value.getUserId());
            setInstanceId(value.getInstanceId());
            setFlowType(value.getFlowType());
            setStatus(value.getStatus());
            setInitialSequence(value.getInitialSequence());
            setLastWrittenSequence(value.getLastWrittenSequence());
            setCreatedAt(value.getCreatedAt());
            setLeaseExpiresAt(value.getLeaseExpiresAt());
            setClosedAt(value.getClosedAt());
            // The reset sits inside the branch, since the null case sets no flags.
            resetChangedOnNotNull();
        }
    }
}
