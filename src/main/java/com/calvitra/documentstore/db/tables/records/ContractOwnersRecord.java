/*
 * Maps one row of the contract-owners table to a jOOQ updatable record with four slots, in this
 * index order: contract id, workspace user id, assigned-by id and an OffsetDateTime assigned-at.
 * Only the first two slots make up the primary key. Two records with the same contract and user
 * but different assignment details therefore address the same row.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ContractOwners;

import java.time.OffsetDateTime;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class ContractOwnersRecord extends UpdatableRecordImpl<ContractOwnersRecord> {

    private static final long serialVersionUID = 1L;

    public void setContractId(Integer value) {
        set(0, value);
    }

    public Integer getContractId() {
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
        // The cast assumes slot 3 holds an OffsetDateTime, which setAssignedAt ensures; a slot
        // that was never set returns null.
        return (OffsetDateTime) get(3);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Record2<Integer, Integer> key() {
        // Returns only contract id and workspace user id; assigned-by and assigned-at are not part
        // of the key.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached ContractOwnersRecord
     */
    public ContractOwnersRecord() {
        super(ContractOwners.CONTRACT_OWNERS);
    }

    /**
     * Create a detached, initialised ContractOwnersRecord
     */
    public ContractOwnersRecord(Integer contractId, Integer workspaceUserId, Integer assignedBy, OffsetDateTime assignedAt) {
        super(ContractOwners.CONTRACT_OWNERS);

        setContractId(contractId);
        setWorkspaceUserId(workspaceUserId);
        setAssignedBy(assignedBy);
        setAssignedAt(assignedAt);
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised ContractOwnersRecord
     */
    public ContractOwnersRecord(com.calvitra.documentstore.db.tables.pojos.ContractOwners value) {
        super(ContractOwners.CONTRACT_OWNERS);

        // With a null POJO this block is skipped, leaving every slot null and none flagged
        // changed.
        if (value != null) {
            setContractId(value.getContractId());
            setWorkspaceUserId(value.getWorkspaceUserId());
            setAssignedBy(value.getAssignedBy());
            setAssignedAt(value.getAssignedAt());
            // Runs after all four setters so it sees their final values; calling it earlier would
            // leave a later null setter's slot still marked changed.
            resetChangedOnNotNull();
        }
    }
}
