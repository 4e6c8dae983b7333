/*
 * Holds one row of the OpportunityShredding table, which pairs an opportunity id with a shredding
 * report id. As an UpdatableRecordImpl it is keyed by both columns together, so store, update and
 * delete locate the row through that two-part key.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.OpportunityShredding;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class OpportunityShreddingRecord extends UpdatableRecordImpl<OpportunityShreddingRecord> {

    private static final long serialVersionUID = 1L;

    public void setOpportunityId(Integer value) {
        set(0, value);
    }

    // Boxed Integer, so an unset id comes back as null rather than 0.
    public Integer getOpportunityId() {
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

    @Override
    public Record2<Integer, Integer> key() {
        // The record has exactly two Integer fields, so the Record2 key covers both columns;
        // changing either one changes which row the record addresses.
        return (Record2) super.key();
    }

    /**
     * Create a detached OpportunityShreddingRecord
     */
    public OpportunityShreddingRecord() {
        super(OpportunityShredding.OPPORTUNITY_SHREDDING);
    }

    /**
     * Create a detached, initialised OpportunityShreddingRecord
     */
    public OpportunityShreddingRecord(Integer opportunityId, Integer shreddingReportId) {
        super(OpportunityShredding.OPPORTUNITY_SHREDDING);

        setOpportunityId(opportunityId);
        setShreddingReportId(shreddingReportId);
        // Called after both setters so it sees their values; it adjusts the changed flags they
        // raised before any insert.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised OpportunityShreddingRecord
     */
    public OpportunityShreddingRecord(com.calvitra.documentstore.db.tables.pojos.OpportunityShredding value) {
        super(OpportunityShredding.OPPORTUNITY_SHREDDING);

        // A null POJO leaves both ids null with no changed flags, and the reset is skipped.
        if (value != null) {
            setOpportunityId(value.getOpportunityId());
            setShreddingReportId(value.getShreddingReportId());
            resetChangedOnNotNull();
        }
    }
}
