/*
 * Holds one row of ACRONYM_REPORT as a jOOQ updatable record with eleven columns at fixed
 * positions 0 to 10. Each setter stores into its position and flags it as changed, and each getter
 * casts the stored object back to the column's Java type. A row starts empty, from individual
 * values, or copied field by field from the AcronymReport pojo. key exposes the single Integer
 * primary key.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.AcronymReport;

import java.time.LocalDateTime;

import org.jooq.JSONB;
import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class AcronymReportRecord extends UpdatableRecordImpl<AcronymReportRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Integer value) {
        set(0, value);
    }

    public Integer getId() {
        // The positional index ties this getter to the table definition's column order, and the
        // cast assumes the column's Java type is Integer; a mismatch only shows up at runtime as
        // ClassCastException.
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

    public void setCreatedBy(String value) {
        set(3, value);
    }

    public String getCreatedBy() {
        return (String) get(3);
    }

    public void setStatus(String value) {
        set(4, value);
    }

    public String getStatus() {
        return (String) get(4);
    }

    public void setNextgenDocumentId(Integer value) {
        set(5, value);
    }

    public Integer getNextgenDocumentId() {
        return (Integer) get(5);
    }

    public void setAcronymResults(JSONB value) {
        set(6, value);
    }

    public JSONB getAcronymResults() {
        // JSONB is jOOQ's wrapper for the JSON text of the column, and nothing here parses or
        // checks its content.
        return (JSONB) get(6);
    }

    public void setLocked(Boolean value) {
        set(7, value);
    }

    public Boolean getLocked() {
        // Boolean rather than boolean, so null is possible for an unset field or a NULL column,
        // and unboxing it directly would throw NullPointerException.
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

    public void setAcronymIgnoreHash(String value) {
        set(10, value);
    }

    public String getAcronymIgnoreHash() {
        return (String) get(10);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Integer> key() {
        // Narrows the raw key record to Record1<Integer>, which is correct only while the primary
        // key is a single Integer column.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached AcronymReportRecord
     */
    public AcronymReportRecord() {
        // Starts detached with every field null and no change flags, so a DSLContext must attach
        // it before store or delete can run.
        super(AcronymReport.ACRONYM_REPORT);
    }

    /**
     * Create a detached, initialised AcronymReportRecord
     */
    public AcronymReportRecord(Integer id, String name, LocalDateTime createdDate, String createdBy, String status, Integer nextgenDocumentId, JSONB acronymResults, Boolean locked, String updatedBy, LocalDateTime lastUpdated, String acronymIgnoreHash) {
        // Parameters map one-to-one to positions 0 to 10, in the same order as the setters.
        super(AcronymReport.ACRONYM_REPORT);

        setId(id);
        setName(name);
        setCreatedDate(createdDate);
        setCreatedBy(createdBy);
        setStatus(status);
        setNextgenDocumentId(nextgenDocumentId);
        setAcronymResults(acronymResults);
        setLocked(locked);
        setUpdatedBy(updatedBy);
        setLastUpdated(lastUpdated);
        setAcronymIgnoreHash(acronymIgnoreHash);
        // Clears the change flag for each null value whose column is non-nullable, so inserting
        // this record leaves those columns to database defaults rather than explicit NULLs.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised AcronymReportRecord
     */
    public AcronymReportRecord(com.calvitra.documentstore.db.tables.pojos.AcronymReport value) {
        super(AcronymReport.ACRONYM_REPORT);

        // A null pojo gives an empty record with no flags, the same result as the no-argument
        // constructor.
        if (value != null) {
            setId(value.getId());
            setName(value.getName());
            setCreatedDate(value.getCreatedDate());
            setCreatedBy(value.getCreatedBy());
            setStatus(value.getStatus());
            setNextgenDocumentId(value.getNextgenDocumentId());
            setAcronymResults(value.getAcronymResults());
            setLocked(value.getLocked());
            setUpdatedBy(value.getUpdatedBy());
            setLastUpdated(value.getLastUpdated());
            setAcronymIgnoreHash(value.getAcronymIgnoreHash());
            resetChangedOnNotNull();
        }
    }
}
