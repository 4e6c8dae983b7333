/*
 * Holds one row of ACRONYM_IGNORE as a mutable jOOQ record, where each typed setter and getter
 * reads or writes a fixed position, 0 to 12, in that table's column list. The record remembers
 * which positions were set, so a later store writes only changed columns. A row starts empty, from
 * thirteen column values, or copied from the matching pojo, and both filled constructors then trim
 * the change flags with resetChangedOnNotNull. key narrows the record's single-column primary key
 * to Integer.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.AcronymIgnore;

import java.time.LocalDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AcronymIgnoreRecord extends UpdatableRecordImpl<AcronymIgnoreRecord> {

    private static final long serialVersionUID = 1L;

    public void setWorkspaceId(Integer value) {
        set(0, value);
    }

    public Integer getWorkspaceId() {
        // The index must match this column's position in AcronymIgnore.ACRONYM_IGNORE. If the
        // table's column order or types change while this class does not, this cast throws
        // ClassCastException at runtime instead of failing at build time.
        return (Integer) get(0);
    }

    public void setIgnoreList(JSONB[] value) {
        set(1, value);
    }

    public JSONB[] getIgnoreList() {
        // Returns null both when the field was never set and when the column holds SQL NULL; an
        // empty array is a distinct value from null.
        return (JSONB[]) get(1);
    }

    public void setUpdatedBy(String value) {
        set(2, value);
    }

    public String getUpdatedBy() {
        return (String) get(2);
    }

    public void setLastUpdated(LocalDateTime value) {
        set(3, value);
    }

    public LocalDateTime getLastUpdated() {
        return (LocalDateTime) get(3);
    }

    public void setLocked(Boolean value) {
        set(4, value);
    }

    public Boolean getLocked() {
        return (Boolean) get(4);
    }

    public void setHash(String value) {
        set(5, value);
    }

    public String getHash() {
        // Plain string column; the record computes nothing from the other fields, so keeping this
        // value in step with the ignore list is up to the caller.
        return (String) get(5);
    }

    public void setId(Integer value) {
        set(6, value);
    }

    public Integer getId() {
        return (Integer) get(6);
    }

    public void setName(String value) {
        set(7, value);
    }

    public String getName() {
        return (String) get(7);
    }

    public void setDescription(String value) {
        set(8, value);
    }

    public String getDescription() {
        return (String) get(8);
    }

    public void setCreatedBy(String value) {
        set(9, value);
    }

    public String getCreatedBy() {
        return (String) get(9);
    }

    public void setCreatedOn(LocalDateTime value) {
        set(10, value);
    }

    public LocalDateTime getCreatedOn() {
        return (LocalDateTime) get(10);
    }

    public void setLockedBy(String value) {
        set(11, value);
    }

    public String getLockedBy() {
        return (String) get(11);
    }

    public void setIsDefault(Boolean value) {
        set(12, value);
    }

    public Boolean getIsDefault() {
        return (Boolean) get(12);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Integer> key() {
        // super.key() returns a raw record made of the primary key columns, and the cast to
        // Record1<Integer> holds only while that key is exactly one Integer column.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached AcronymIgnoreRecord
     */
    public AcronymIgnoreRecord() {
        // With no configuration attached, every field is null and nothing is flagged as changed,
        // so store, refresh or delete need the record attached to a DSLContext first.
        super(AcronymIgnore.ACRONYM_IGNORE);
    }

    /**
     * Create a detached, initialised AcronymIgnoreRecord
     */
    public AcronymIgnoreRecord(Integer workspaceId, JSONB[] ignoreList, String updatedBy, LocalDateTime lastUpdated, Boolean locked, String hash, Integer id, String name, String description, String createdBy, LocalDateTime createdOn, String lockedBy, Boolean isDefault) {
        // Arguments follow column positions 0 to 12, so swapping two arguments of the same type,
        // such as updatedBy and createdBy, compiles and silently fills the wrong column.
        super(AcronymIgnore.ACRONYM_IGNORE);

        setWorkspaceId(workspaceId);
        setIgnoreList(ignoreList);
        setUpdatedBy(updatedBy);
        setLastUpdated(lastUpdated);
        setLocked(locked);
        setHash(hash);
        setId(id);
        setName(name);
        setDescription(description);
        setCreatedBy(createdBy);
        setCreatedOn(createdOn);
        setLockedBy(lockedBy);
        setIsDefault(isDefault);
        // Each setter above flags its column as changed, even when the value is null. This call
        // clears that flag for null values in columns the table marks non-nullable, so an insert
        // lets the database supply their defaults instead of sending an explicit NULL.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised AcronymIgnoreRecord
     */
    public AcronymIgnoreRecord(com.calvitra.documentstore.db.tables.pojos.AcronymIgnore value) {
        super(AcronymIgnore.ACRONYM_IGNORE);

        // A null pojo leaves the record exactly as the no-argument constructor would: all fields
        // null and no change flags.
        if (value != null) {
            setWorkspaceId(value.getWorkspaceId());
            setIgnoreList(value.getIgnoreList());
            setUpdatedBy(value.getUpdatedBy());
            setLastUpdated(value.getLastUpdated());
            setLocked(value.getLocked());
            setHash(value.getHash());
            setId(value.getId());
            setName(value.getName());
            setDescription(value.getDescription());
            setCreatedBy(value.getCreatedBy());
            setCreatedOn(value.getCreatedOn());
            setLockedBy(value.getLockedBy());
            setIsDefault(value.getIsDefault());
            // The flag reset sits inside the null check because the null-pojo path set nothing, so
            // there are no flags to clear.
            resetChangedOnNotNull();
        }
    }
}
