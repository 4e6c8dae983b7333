/*
 * Holds one misc_analysis_docs row as a jOOQ updatable record with two Integer slots, which
 * between them form the two-Integer key. The row therefore stands only for the pairing of its two
 * values. Constructors bind MiscAnalysisDocs.MISC_ANALYSIS_DOCS, and setter indexes follow that
 * table's column order.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.MiscAnalysisDocs;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The suppressions cover the raw Record2 cast in key() and the setter calls made from the
 * constructors.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class MiscAnalysisDocsRecord extends UpdatableRecordImpl<MiscAnalysisDocsRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>misc_analysis_docs.misc_analysis_id</code>.
     */
    public void setMiscAnalysisId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>misc_analysis_docs.misc_analysis_id</code>.
     */
    public Integer getMiscAnalysisId() {
        return (Integer) get(0);
    }

    /**
     * Setter for <code>misc_analysis_docs.nextgen_document_id</code>.
     */
    public void setNextgenDocumentId(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>misc_analysis_docs.nextgen_document_id</code>.
     */
    public Integer getNextgenDocumentId() {
        return (Integer) get(1);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<Integer, Integer> key() {
        // A record built with (4, 11) yields the key (4, 11), so two records holding equal values
        // refer to the same row.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached MiscAnalysisDocsRecord
     */
    public MiscAnalysisDocsRecord() {
        super(MiscAnalysisDocs.MISC_ANALYSIS_DOCS);
    }

    /**
     * Create a detached, initialised MiscAnalysisDocsRecord
     */
    public MiscAnalysisDocsRecord(Integer miscAnalysisId, Integer nextgenDocumentId) {
        super(MiscAnalysisDocs.MISC_ANALYSIS_DOCS);

        // Both parameters are Integer, so swapped arguments still compile but record a different
        // pairing.
        setMiscAnalysisId(miscAnalysisId);
        setNextgenDocumentId(nextgenDocumentId);
        // Must follow both setters, because it adjusts the change flags they raised.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised MiscAnalysisDocsRecord
     */
    public MiscAnalysisDocsRecord(com.calvitra.documentstore.db.tables.pojos.MiscAnalysisDocs value) {
        super(MiscAnalysisDocs.MISC_ANALYSIS_DOCS);

        // A null POJO leaves both slots null and the change flags untouched.
        if (value != null) {
            setMiscAnalysisId(value.getMiscAnalysisId());
            setNextgenDocumentId(value.getNextgenDocumentId());
            resetChangedOnNotNull();
        }
    }
}
