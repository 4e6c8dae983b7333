/*
 * Maps one row of the contract-shredding link table to a jOOQ updatable record. Contract id sits
 * at index 0 and shredding report id at index 1; both are Integer and together form the primary
 * key. Setters and getters reach those slots by position, and the constructors fill them and then
 * reset change tracking.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ContractShredding;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class ContractShreddingRecord extends UpdatableRecordImpl<ContractShreddingRecord> {

    // Pins the serialized form, since jOOQ records are serializable.
    private static final long serialVersionUID = 1L;

    public void setContractId(Integer value) {
        set(0, value);
    }

    public Integer getContractId() {
        return (Integer) get(0);
    }

    public void setShreddingReportId(Integer value) {
        set(1, value);
    }

    public Integer getShreddingReportId() {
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
        // With contract id 3 and shredding report id 8 this returns the pair (3, 8), which
        // identifies the row for an update or delete.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached ContractShreddingRecord
     */
    public ContractShreddingRecord() {
        super(ContractShredding.CONTRACT_SHREDDING);
    }

    /**
     * Create a detached, initialised ContractShreddingRecord
     */
    public ContractShreddingRecord(Integer contractId, Integer shreddingReportId) {
        super(ContractShredding.CONTRACT_SHREDDING);

        setContractId(contractId);
        setShreddingReportId(shreddingReportId);
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised ContractShreddingRecord
     */
    public ContractShreddingRecord(com.calvitra.documentstore.db.tables.pojos.ContractShredding value) {
        super(ContractShredding.CONTRACT_SHREDDING);

        // A null POJO is tolerated: the setters are skipped and the record stays empty with no
        // slot marked changed.
        if (value != null) {
            setContractId(value.getContractId());
            setShreddingReportId(value.getShreddingReportId());
            resetChangedOnNotNull();
        }
    }
}
