/*
 * Holds one misc_analysis_acronym row as a jOOQ updatable record with two Integer slots and a
 * two-Integer key. With only two columns, the key is the whole row, so the record just records
 * that a pairing exists. Constructors bind MiscAnalysisAcronym.MISC_ANALYSIS_ACRONYM, and setter
 * indexes follow its column order.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.MiscAnalysisAcronym;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The suppressions cover the raw Record2 cast in key() and the overridable setter calls made from
 * the constructors.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class MiscAnalysisAcronymRecord extends UpdatableRecordImpl<MiscAnalysisAcronymRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>misc_analysis_acronym.misc_analysis_id</code>.
     */
    public void setMiscAnalysisId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>misc_analysis_acronym.misc_analysis_id</code>.
     */
    public Integer getMiscAnalysisId() {
        return (Integer) get(0);
    }

    /**
     * Setter for <code>misc_analysis_acronym.acronym_report_id</code>.
     */
    public void setAcronymReportId(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>misc_analysis_acronym.acronym_report_id</code>.
     */
    public Integer getAcronymReportId() {
        return (Integer) get(1);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<Integer, Integer> key() {
        // For a record built with (5, 9), key() yields (5, 9); changing either value changes which
        // row the record addresses.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached MiscAnalysisAcronymRecord
     */
    public MiscAnalysisAcronymRecord() {
        super(MiscAnalysisAcronym.MISC_ANALYSIS_ACRONYM);
    }

    /**
     * Create a detached, initialised MiscAnalysisAcronymRecord
     */
    public MiscAnalysisAcronymRecord(Integer miscAnalysisId, Integer acronymReportId) {
        super(MiscAnalysisAcronym.MISC_ANALYSIS_ACRONYM);

        // Both arguments are Integer, so swapping them compiles and silently stores a different
        // pairing.
        setMiscAnalysisId(miscAnalysisId);
        setAcronymReportId(acronymReportId);
        // Runs after both setters because it works on the change flags they raised.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised MiscAnalysisAcronymRecord
     */
    public MiscAnalysisAcronymRecord(com.calvitra.documentstore.db.tables.pojos.MiscAnalysisAcronym value) {
        super(MiscAnalysisAcronym.MISC_ANALYSIS_ACRONYM);

        // A null POJO leaves both slots null and the record unflagged, matching the no-argument
        // constructor.
        if (value != null) {
            setMiscAnalysisId(value.getMiscAnalysisId());
            setAcronymReportId(value.getAcronymReportId());
            resetChangedOnNotNull();
        }
    }
}
