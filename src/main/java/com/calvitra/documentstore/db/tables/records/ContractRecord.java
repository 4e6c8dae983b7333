/*
 * Maps one row of the contract table to a jOOQ updatable record of eleven slots, keyed by the
 * Integer id at index 0 alone. The slots mix Integer ids, text fields and an OffsetDateTime. The
 * String contract id at index 3 is a separate value from the Integer primary key id. The full
 * constructor and the POJO constructor both fill every slot in index order and then reset change
 * tracking. Which columns a store writes therefore depends on which values were left null.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.Contract;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class ContractRecord extends UpdatableRecordImpl<ContractRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Integer value) {
        set(0, value);
    }

    public Integer getId() {
        return (Integer) get(0);
    }

    public void setWorkspaceId(Integer value) {
        set(1, value);
    }

    public Integer getWorkspaceId() {
        return (Integer) get(1);
    }

    public void setParentId(Integer value) {
        set(2, value);
    }

    public Integer getParentId() {
        return (Integer) get(2);
    }

    // This setter takes a String and writes slot 3; the numeric primary key is set through setId
    // at slot 0.
    public void setContractId(String value) {
        set(3, value);
    }

    public String getContractId() {
        return (String) get(3);
    }

    public void setName(String value) {
        set(4, value);
    }

    public String getName() {
        return (String) get(4);
    }

    public void setArchivedAt(OffsetDateTime value) {
        set(5, value);
    }

    public OffsetDateTime getArchivedAt() {
        return (OffsetDateTime) get(5);
    }

    public void setArchivedBy(String value) {
        set(6, value);
    }

    public String getArchivedBy() {
        return (String) get(6);
    }

    public void setCreatedBy(String value) {
        set(7, value);
    }

    public String getCreatedBy() {
        return (String) get(7);
    }

    public void setArchiveStatusId(Integer value) {
        set(8, value);
    }

    public Integer getArchiveStatusId() {
        return (Integer) get(8);
    }

    public void setArchiveNote(String value) {
        set(9, value);
    }

    public String getArchiveNote() {
        return (String) get(9);
    }

    public void setStyleGuideId(Integer value) {
        set(10, value);
    }

    public Integer getStyleGuideId() {
        return (Integer) get(10);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Record1<Integer> key() {
        // Only the id slot is returned; with an id of 42 the result is a one-value record holding
        // 42, which jOOQ uses to target the row in an update or delete.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached ContractRecord
     */
    public ContractRecord() {
        // The no-argument form starts with every slot null and none changed; each later setter
        // call flags its own slot.
        super(Contract.CONTRACT);
    }

    /**
     * Create a detached, initialised ContractRecord
     */
    public ContractRecord(Integer id, Integer workspaceId, Integer parentId, String contractId, String name, OffsetDateTime archivedAt, String archivedBy, String createdBy, Integer archiveStatusId, String archiveNote, Integer styleGuideId) {
        super(Contract.CONTRACT);

        setId(id);
        setWorkspaceId(workspaceId);
        setParentId(parentId);
        setContractId(contractId);
        setName(name);
        setArchivedAt(archivedAt);
        setArchivedBy(archivedBy);
        setCreatedBy(createdBy);
        setArchiveStatusId(archiveStatusId);
        setArchiveNote(archiveNote);
        setStyleGuideId(styleGuideId);
        // After all eleven setters run, slots still null on not-nullable columns lose their
        // changed flag. Passing id as null, for example, leaves id out of an insert when that
        // column is declared not nullable.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised ContractRecord
     */
    public ContractRecord(com.calvitra.documentstore.db.tables.pojos.Contract value) {
        super(Contract.CONTRACT);

        // A null POJO leaves all eleven slots null and unflagged rather than throwing.
        if (value != null) {
            setId(value.getId());
            setWorkspaceId(value.getWorkspaceId());
            setParentId(value.getParentId());
            setContractId(value.getContractId());
            setName(value.getName());
            setArchivedAt(value.getArchivedAt());
            setArchivedBy(value.getArchivedBy());
            setCreatedBy(value.getCreatedBy());
            setArchiveStatusId(value.getArchiveStatusId());
            setArchiveNote(value.getArchiveNote());
            setStyleGuideId(value.getStyleGuideId());
            resetChangedOnNotNull();
        }
    }
}
