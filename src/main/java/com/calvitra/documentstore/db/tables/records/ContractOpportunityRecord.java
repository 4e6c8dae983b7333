/*
 * Maps one row of the contract-opportunity link table to a jOOQ updatable record. It has two
 * Integer slots, opportunity id at index 0 and contract id at index 1, which together form a
 * composite primary key. Values enter through the typed setters, either directly or through the
 * constructors, and jOOQ's per-slot changed flags decide which columns a later store writes.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ContractOpportunity;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class ContractOpportunityRecord extends UpdatableRecordImpl<ContractOpportunityRecord> {

    private static final long serialVersionUID = 1L;

    public void setOpportunityId(Integer value) {
        set(0, value);
    }

    public Integer getOpportunityId() {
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
        // super.key() returns the primary-key values as an untyped record; the cast only narrows
        // it to the two-Integer pair.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached ContractOpportunityRecord
     */
    public ContractOpportunityRecord() {
        super(ContractOpportunity.CONTRACT_OPPORTUNITY);
    }

    /**
     * Create a detached, initialised ContractOpportunityRecord
     */
    public ContractOpportunityRecord(Integer opportunityId, Integer contractId) {
        super(ContractOpportunity.CONTRACT_OPPORTUNITY);

        setOpportunityId(opportunityId);
        setContractId(contractId);
        // Clears the changed flag on slots left null whose column is declared not nullable, so new
        // ContractOpportunityRecord(null, 7) would leave opportunity id out of an insert.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised ContractOpportunityRecord
     */
    public ContractOpportunityRecord(com.calvitra.documentstore.db.tables.pojos.ContractOpportunity value) {
        super(ContractOpportunity.CONTRACT_OPPORTUNITY);

        if (value != null) {
            setOpportunityId(value.getOpportunityId());
            setContractId(value.getContractId());
            resetChangedOnNotNull();
        }
    }
}
