/*
 * Maps one row of the contract-vehicle-pattern table to a jOOQ updatable record keyed by a Long id
 * at index 0. The other eight slots hold a prefix, a generated regex, a vehicle name, an example
 * contract, and creator and updater names with OffsetDateTime timestamps. The class stores all of
 * these as plain values and neither checks nor derives them. Both initialising constructors write
 * every slot in index order and then reset change tracking, so slot positions here must stay in
 * step with the table object's field order.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ContractVehiclePattern;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class ContractVehiclePatternRecord extends UpdatableRecordImpl<ContractVehiclePatternRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Long value) {
        set(0, value);
    }

    public Long getId() {
        return (Long) get(0);
    }

    public void setPrefix(String value) {
        set(1, value);
    }

    public String getPrefix() {
        return (String) get(1);
    }

    public void setGeneratedRegex(String value) {
        set(2, value);
    }

    public String getGeneratedRegex() {
        // The regex comes back as stored text; nothing here compiles or validates it.
        return (String) get(2);
    }

    public void setVehicleName(String value) {
        set(3, value);
    }

    public String getVehicleName() {
        return (String) get(3);
    }

    public void setExampleContract(String value) {
        set(4, value);
    }

    public String getExampleContract() {
        return (String) get(4);
    }

    public void setCreatedBy(String value) {
        set(5, value);
    }

    public String getCreatedBy() {
        return (String) get(5);
    }

    public void setCreatedOn(OffsetDateTime value) {
        set(6, value);
    }

    public OffsetDateTime getCreatedOn() {
        return (OffsetDateTime) get(6);
    }

    public void setUpdatedBy(String value) {
        set(7, value);
    }

    public String getUpdatedBy() {
        return (String) get(7);
    }

    public void setUpdatedOn(OffsetDateTime value) {
        set(8, value);
    }

    public OffsetDateTime getUpdatedOn() {
        // Returns null when slot 8 was never set; the cast assumes the slot holds an
        // OffsetDateTime, as setUpdatedOn ensures.
        return (OffsetDateTime) get(8);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Record1<Long> key() {
        // Narrows the key to a single Long; with id 15 the result is a one-value record holding
        // 15.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached ContractVehiclePatternRecord
     */
    public ContractVehiclePatternRecord() {
        // The no-argument form leaves all nine slots null; only slots later set through a setter
        // are flagged changed.
        super(ContractVehiclePattern.CONTRACT_VEHICLE_PATTERN);
    }

    /**
     * Create a detached, initialised ContractVehiclePatternRecord
     */
    public ContractVehiclePatternRecord(Long id, String prefix, String generatedRegex, String vehicleName, String exampleContract, String createdBy, OffsetDateTime createdOn, String updatedBy, OffsetDateTime updatedOn) {
        super(ContractVehiclePattern.CONTRACT_VEHICLE_PATTERN);

        setId(id);
        setPrefix(prefix);
        setGeneratedRegex(generatedRegex);
        setVehicleName(vehicleName);
        setExampleContract(exampleContract);
        setCreatedBy(createdBy);
        setCreatedOn(createdOn);
        setUpdatedBy(updatedBy);
        setUpdatedOn(updatedOn);
        // For a new pattern built with id null, this clears id's changed flag if its column is not
        // nullable, so the insert leaves id out.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised ContractVehiclePatternRecord
     */
    public ContractVehiclePatternRecord(com.calvitra.documentstore.db.tables.pojos.ContractVehiclePattern value) {
        super(ContractVehiclePattern.CONTRACT_VEHICLE_PATTERN);

        // Skipped for a null POJO, which yields an empty record with no slot flagged changed.
        if (value != null) {
            setId(value.getId());
            setPrefix(value.getPrefix());
            setGeneratedRegex(value.getGeneratedRegex());
            setVehicleName(value.getVehicleName());
            setExampleContract(value.getExampleContract());
            setCreatedBy(value.getCreatedBy());
            setCreatedOn(value.getCreatedOn());
            setUpdatedBy(value.getUpdatedBy());
            setUpdatedOn(value.getUpdatedOn());
            resetChangedOnNotNull();
        }
    }
}
