/*
 * Maps one row of the contract-proposal link table to a jOOQ updatable record, with proposal id at
 * index 0 and contract id at index 1, both Integer and both part of the primary key. Every
 * accessor reads or writes by position, so each index must match the field order of
 * ContractProposal.CONTRACT_PROPOSAL.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ContractProposal;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * These suppressions cover the raw Record2 cast in key() and the constructors calling overridable
 * setters on a partly built object.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class ContractProposalRecord extends UpdatableRecordImpl<ContractProposalRecord> {

    private static final long serialVersionUID = 1L;

    public void setProposalId(Integer value) {
        set(0, value);
    }

    public Integer getProposalId() {
        return (Integer) get(0);
    }

    public void setContractId(Integer value) {
        set(1, value);
    }

    public Integer getContractId() {
        return (Integer) get(1);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Record2<Integer, Integer> key() {
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached ContractProposalRecord
     */
    public ContractProposalRecord() {
        // A record built here must be attached to a jOOQ configuration before it can be stored,
        // refreshed or deleted.
        super(ContractProposal.CONTRACT_PROPOSAL);
    }

    /**
     * Create a detached, initialised ContractProposalRecord
     */
    public ContractProposalRecord(Integer proposalId, Integer contractId) {
        super(ContractProposal.CONTRACT_PROPOSAL);

        setProposalId(proposalId);
        setContractId(contractId);
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised ContractProposalRecord
     */
    public ContractProposalRecord(com.calvitra.documentstore.db.tables.pojos.ContractProposal value) {
        super(ContractProposal.CONTRACT_PROPOSAL);

        if (value != null) {
            setProposalId(value.getProposalId());
            setContractId(value.getContractId());
            resetChangedOnNotNull();
        }
    }
}
