/*
 * Holds one misc_analysis_amendment row as a jOOQ updatable record with two Integer slots that
 * together make up its two-Integer key. Because there is no other column, the row carries meaning
 * only through the pairing it records. Every constructor binds
 * MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT, and setter indexes 0 and 1 must match that
 * table's column order.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.MiscAnalysisAmendment;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * These suppressions silence the unchecked raw Record2 cast in key() and the this-escape warnings
 * raised by the constructors calling setters.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class MiscAnalysisAmendmentRecord extends UpdatableRecordImpl<MiscAnalysisAmendmentRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>misc_analysis_amendment.misc_analysis_id</code>.
     */
    public void setMiscAnalysisId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>misc_analysis_amendment.misc_analysis_id</code>.
     */
    public Integer getMiscAnalysisId() {
        return (Integer) get(0);
    }

    /**
     * Setter for <code>misc_analysis_amendment.amendment_report_id</code>.
     */
    public void setAmendmentReportId(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>misc_analysis_amendment.amendment_report_id</code>.
     */
    public Integer getAmendmentReportId() {
        return (Integer) get(1);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<Integer, Integer> key() {
        // For a record built with (2, 7), key() yields (2, 7); both values must be non-null before
        // the record can address a row.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached MiscAnalysisAmendmentRecord
     */
    public MiscAnalysisAmendmentRecord() {
        super(MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT);
    }

    /**
     * Create a detached, initialised MiscAnalysisAmendmentRecord
     */
    public MiscAnalysisAmendmentRecord(Integer miscAnalysisId, Integer amendmentReportId) {
        super(MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT);

        // The two parameters share the Integer type, so reversed arguments compile and store the
        // pairing backwards.
        setMiscAnalysisId(miscAnalysisId);
        setAmendmentReportId(amendmentReportId);
        // Placed after both setters so that it acts on the change flags they just set.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised MiscAnalysisAmendmentRecord
     */
    public MiscAnalysisAmendmentRecord(com.calvitra.documentstore.db.tables.pojos.MiscAnalysisAmendment value) {
        super(MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT);

        // A null POJO leaves the record in its empty, unflagged starting state.
        if (value != null) {
            setMiscAnalysisId(value.getMiscAnalysisId());
            setAmendmentReportId(value.getAmendmentReportId());
            resetChangedOnNotNull();
        }
    }
}
