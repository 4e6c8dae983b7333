/*
 * Holds one AMENDMENT_REPORT row as a jOOQ updatable record with ten columns at fixed positions 0
 * to 9 and a single Integer primary key. Setters store their value by position and flag the column
 * as changed, so a later store writes only those columns. Getters cast the stored object back to
 * the column's Java type. A row is built empty, from ten values, or from the AmendmentReport pojo,
 * and both filled constructors then trim change flags with resetChangedOnNotNull.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.AmendmentReport;

import java.time.LocalDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AmendmentReportRecord extends UpdatableRecordImpl<AmendmentReportRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Integer value) {
        set(0, value);
    }

    public Integer getId() {
        // Index 0 and the Integer cast must match the table definition; a reordered or retyped
        // column surfaces only at runtime as ClassCastException.
        return (Integer) get(0);
    }

    public void setName(String value) {
        set(1, value);
    }

    public String getName() {
        return (String) get(1);
    }

    public void setCreatedDate(LocalDateTime value) {
        set(2, value);
    }

    public LocalDateTime getCreatedDate() {
        return (LocalDateTime) get(2);
    }

    public void setStatus(String value) {
        set(3, value);
    }

    public String getStatus() {
        return (String) get(3);
    }

    public void setCompareResults(JSONB value) {
        set(4, value);
    }

    public JSONB getCompareResults() {
        // Returns the JSONB wrapper of the stored JSON text unchanged, or null; any structure
        // inside it is read by the caller, not here.
        return (JSONB) get(4);
    }

    public void setFileType(String value) {
        set(5, value);
    }

    public String getFileType() {
        return (String) get(5);
    }

    public void setCreatedBy(String value) {
        set(6, value);
    }

    public String getCreatedBy() {
        return (String) get(6);
    }

    public void setLocked(Boolean value) {
        set(7, value);
    }

    public Boolean getLocked() {
        // Boxed Boolean, so it can be null for an unset or NULL column, and a plain if on it would
        // throw NullPointerException when unboxed.
        return (Boolean) get(7);
    }

    public void setUpdatedBy(String value) {
        set(8, value);
    }

    public String getUpdatedBy() {
        return (String) get(8);
    }

    public void setLastUpdated(LocalDateTime value) {
        set(9, value);
    }

    public LocalDateTime getLastUpdated() {
        return (LocalDateTime) get(9);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Integer> key() {
        // Narrows the raw key to Record1<Integer>, which is correct only while the primary key is
        // one Integer column.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached AmendmentReportRecord
     */
    public AmendmentReportRecord() {
        // Detached and empty: every field is null, nothing is flagged, and store needs the record
        // attached to a DSLContext first.
        super(AmendmentReport.AMENDMENT_REPORT);
    }

    /**
     * Create a detached, initialised AmendmentReportRecord
     */
    public AmendmentReportRecord(Integer id, String name, LocalDateTime createdDate, String status, JSONB compareResults, String fileType, String createdBy, Boolean locked, String updatedBy, LocalDateTime lastUpdated) {
        // Arguments line up with positions 0 to 9. Several are adjacent Strings, such as status,
        // fileType and createdBy, so a swap still compiles.
        super(AmendmentReport.AMENDMENT_REPORT);

        setId(id);
        setName(name);
        setCreatedDate(createdDate);
        setStatus(status);
        setCompareResults(compareResults);
        setFileType(fileType);
        setCreatedBy(createdBy);
        setLocked(locked);
        setUpdatedBy(updatedBy);
        setLastUpdated(lastUpdated);
        // Removes the change flag from null values in non-nullable columns, so an insert leaves
        // those columns to the database's defaults.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised AmendmentReportRecord
     */
    public AmendmentReportRecord(com.calvitra.documentstore.db.tables.pojos.AmendmentReport value) {
        super(AmendmentReport.AMENDMENT_REPORT);

        // With a null pojo nothing is set and no flags are raised, which matches the no-argument
        // constructor.
        if (value != null) {
            setId(value.getId());
            setName(value.getName());
            setCreatedDate(value.getCreatedDate());
            setStatus(value.getStatus());
            setCompareResults(value.getCompareResults());
            setFileType(value.getFileType());
            setCreatedBy(value.getCreatedBy());
            setLocked(value.getLocked());
            setUpdatedBy(value.getUpdatedBy());
            setLastUpdated(value.getLastUpdated());
            resetChangedOnNotNull();
        }
    }
}
