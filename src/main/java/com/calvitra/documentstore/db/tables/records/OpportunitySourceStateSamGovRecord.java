/*
 * Holds one row of the OpportunitySourceStateSamGov table, which records the last imported notice
 * for an opportunity: its notice id, posted date and origin, plus when the row was updated. It is
 * an UpdatableRecordImpl keyed on a single Integer column, so one opportunity maps to one state
 * row that store or update overwrites in place.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.OpportunitySourceStateSamGov;

import java.time.OffsetDateTime;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class OpportunitySourceStateSamGovRecord extends UpdatableRecordImpl<OpportunitySourceStateSamGovRecord> {

    private static final long serialVersionUID = 1L;

    // The only Integer field, and so the column behind the Record1<Integer> primary key returned
    // by key().
    public void setOpportunityId(Integer value) {
        set(0, value);
    }

    public Integer getOpportunityId() {
        return (Integer) get(0);
    }

    public void setLastImportedNoticeId(String value) {
        set(1, value);
    }

    public String getLastImportedNoticeId() {
        return (String) get(1);
    }

    // Nothing in this class sets this field automatically; it holds only what a caller or the
    // database supplies.
    public void setUpdatedAt(OffsetDateTime value) {
        set(2, value);
    }

    public OffsetDateTime getUpdatedAt() {
        return (OffsetDateTime) get(2);
    }

    // OffsetDateTime, the same type as postedDate in OpportunitySearchSamGovRecord, so the two
    // compare directly without zone conversion.
    public void setLastImportedPostedDate(OffsetDateTime value) {
        set(3, value);
    }

    public OffsetDateTime getLastImportedPostedDate() {
        return (OffsetDateTime) get(3);
    }

    public void setLastImportedOrigin(String value) {
        set(4, value);
    }

    public String getLastImportedOrigin() {
        return (String) get(4);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Integer> key() {
        // Returns the single-column key; a record with a null opportunity id has a null key and
        // cannot locate its row for update or delete.
        return (Record1) super.key();
    }

    /**
     * Create a detached OpportunitySourceStateSamGovRecord
     */
    public OpportunitySourceStateSamGovRecord() {
        super(OpportunitySourceStateSamGov.OPPORTUNITY_SOURCE_STATE_SAM_GOV);
    }

    /**
     * Create a detached, initialised OpportunitySourceStateSamGovRecord
     */
    public OpportunitySourceStateSamGovRecord(Integer opportunityId, String lastImportedNoticeId, OffsetDateTime updatedAt, OffsetDateTime lastImportedPostedDate, String lastImportedOrigin) {
        // Arguments follow field positions 0 to 4; the two OffsetDateTime parameters have the same
        // type, so swapping updatedAt and lastImportedPostedDate would compile unnoticed.
        super(OpportunitySourceStateSamGov.OPPORTUNITY_SOURCE_STATE_SAM_GOV);

        setOpportunityId(opportunityId);
        setLastImportedNoticeId(lastImportedNoticeId);
        setUpdatedAt(updatedAt);
        setLastImportedPostedDate(lastImportedPostedDate);
        setLastImportedOrigin(lastImportedOrigin);
        // Runs after all five setters so it sees every value before adjusting the changed flags
        // used for a later insert.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised OpportunitySourceStateSamGovRecord
     */
    public OpportunitySourceStateSamGovRecord(com.calvitra.documentstore.db.tables.pojos.OpportunitySourceStateSamGov value) {
        super(OpportunitySourceStateSamGov.OPPORTUNITY_SOURCE_STATE_SAM_GOV);

        // With a null POJO the record keeps all five fields null and unchanged, and the reset call
        // is skipped.
        if (value != null) {
            setOpportunityId(value.getOpportunityId());
            setLastImportedNoticeId(value.getLastImportedNoticeId());
            setUpdatedAt(value.getUpdatedAt());
            setLastImportedPostedDate(value.getLastImportedPostedDate());
            setLastImportedOrigin(value.getLastImportedOrigin());
            resetChangedOnNotNull();
        }
    }
}
