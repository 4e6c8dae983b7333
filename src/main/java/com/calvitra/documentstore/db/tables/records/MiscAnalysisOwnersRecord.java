/*
 * Holds one misc_analysis_owners row as a jOOQ updatable record with four slots: three Integer
 * columns and an OffsetDateTime. The key holds two Integer values, so it is drawn from the Integer
 * columns, and assigned_at is never part of it. Changing the timestamp therefore never changes
 * which row the record addresses. Constructors bind MiscAnalysisOwners.MISC_ANALYSIS_OWNERS, and
 * the setter indexes 0 to 3 follow its column order.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.MiscAnalysisOwners;

import java.time.OffsetDateTime;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * These suppressions silence the raw Record2 cast in key() and the this-escape warnings from the
 * setters called in the constructors.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class MiscAnalysisOwnersRecord extends UpdatableRecordImpl<MiscAnalysisOwnersRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>misc_analysis_owners.misc_analysis_id</code>.
     */
    public void setMiscAnalysisId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>misc_analysis_owners.misc_analysis_id</code>.
     */
    public Integer getMiscAnalysisId() {
        return (Integer) get(0);
    }

    /**
     * Setter for <code>misc_analysis_owners.workspace_user_id</code>.
     */
    public void setWorkspaceUserId(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>misc_analysis_owners.workspace_user_id</code>.
     */
    public Integer getWorkspaceUserId() {
        return (Integer) get(1);
    }

    /**
     * Setter for <code>misc_analysis_owners.assigned_by</code>.
     */
    public void setAssignedBy(Integer value) {
        set(2, value);
    }

    /**
     * Getter for <code>misc_analysis_owners.assigned_by</code>.
     */
    public Integer getAssignedBy() {
        // assigned_by is a boxed Integer and may be null, so unboxing it into int throws
        // NullPointerException.
        return (Integer) get(2);
    }

    /**
     * Setter for <code>misc_analysis_owners.assigned_at</code>.
     */
    public void setAssignedAt(OffsetDateTime value) {
        set(3, value);
    }

    /**
     * Getter for <code>misc_analysis_owners.assigned_at</code>.
     */
    public OffsetDateTime getAssignedAt() {
        // The OffsetDateTime keeps its offset, so assignment times written from different zones
        // still compare correctly.
        return (OffsetDateTime) get(3);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<Integer, Integer> key() {
        // Returns only the two Integer key values and not all four slots, so assignedAt is never
        // part of the result.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached MiscAnalysisOwnersRecord
     */
    public MiscAnalysisOwnersRecord() {
        super(MiscAnalysisOwners.MISC_ANALYSIS_OWNERS);
    }

    /**
     * Create a detached, initialised MiscAnalysisOwnersRecord
     */
    public MiscAnalysisOwnersRecord(Integer miscAnalysisId, Integer workspaceUserId, Integer assignedBy, OffsetDateTime assignedAt) {
        super(MiscAnalysisOwners.MISC_ANALYSIS_OWNERS);

        // The three Integer parameters come first and in a row, so swapping any two of them
        // compiles and stores wrong ids.
        setMiscAnalysisId(miscAnalysisId);
        setWorkspaceUserId(workspaceUserId);
        setAssignedBy(assignedBy);
        setAssignedAt(assignedAt);
        // Runs after all four setters so it sees every change flag they set.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised MiscAnalysisOwnersRecord
     */
    public MiscAnalysisOwnersRecord(com.calvitra.documentstore.db.tables.pojos.MiscAnalysisOwners value) {
        super(MiscAnalysisOwners.MISC_ANALYSIS_OWNERS);

        // A null POJO leaves all four slots null, just as the no-argument constructor does.
        if (value != null) {
            setMiscAnalysisId(value.getMiscAnalysisId());
            setWorkspaceUserId(value.getWorkspaceUserId());
            setAssignedBy(value.getAssignedBy());
            setAssignedAt(value.getAssignedAt());
            resetChangedOnNotNull();
        }
    }
}
