/*
 * Holds one row of public.proposal_owners as a jOOQ record with four positional slots, read and
 * written through typed accessors at fixed indexes 0 to 3. The primary key is made of two Integer
 * columns, and key returns it as a Record2 for update and delete. The constructors bind the record
 * to ProposalOwners.PROPOSAL_OWNERS, copy in any values given, and then adjust the changed flags
 * with resetChangedOnNotNull.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ProposalOwners;

import java.time.OffsetDateTime;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Silences the unchecked and raw-type warnings raised by the Record2 cast in key.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes"})
public class ProposalOwnersRecord extends UpdatableRecordImpl<ProposalOwnersRecord> {

    private static final long serialVersionUID = 1L;

    public void setProposalId(Integer value) {
        set(0, value);
    }

    public Integer getProposalId() {
        return (Integer) get(0);
    }

    public void setWorkspaceUserId(Integer value) {
        set(1, value);
    }

    public Integer getWorkspaceUserId() {
        return (Integer) get(1);
    }

    public void setAssignedBy(Integer value) {
        set(2, value);
    }

    public Integer getAssignedBy() {
        return (Integer) get(2);
    }

    public void setAssignedAt(OffsetDateTime value) {
        set(3, value);
    }

    public OffsetDateTime getAssignedAt() {
        return (OffsetDateTime) get(3);
    }

    @Override
    public Record2<Integer, Integer> key() {
        // The raw cast narrows the generic key record to its two Integer key values.
        return (Record2) super.key();
    }

    public ProposalOwnersRecord() {
        super(ProposalOwners.PROPOSAL_OWNERS);
    }

    public ProposalOwnersRecord(
        Integer proposalId,
        Integer workspaceUserId,
        Integer assignedBy,
        OffsetDateTime assignedAt
    ) {
        super(ProposalOwners.PROPOSAL_OWNERS);

        setProposalId(proposalId);
        setWorkspaceUserId(workspaceUserId);
        setAssignedBy(assignedBy);
        setAssignedAt(assignedAt);
        // Runs after the four setters so that null values in NOT NULL columns are not counted as
        // changes.
        resetChangedOnNotNull();
    }

    public ProposalOwnersRecord(com.calvitra.documentstore.db.tables.pojos.ProposalOwners value) {
        super(ProposalOwners.PROPOSAL_OWNERS);

        // A null POJO yields an empty record with no changed slots.
        if (value != null) {
            setProposalId(value.getProposalId());
            setWorkspaceUserId(value.getWorkspaceUserId());
            setAssignedBy(value.getAssignedBy());
            setAssignedAt(value.getAssignedAt());
            resetChangedOnNotNull();
        }
    }
}
