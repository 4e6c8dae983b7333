/*
 * Maps one row of matrix_shred_count: the hit count for one term within one matrix shred document.
 * The primary key is the pair (matrix_shred_document_id, term_id), so each document holds one
 * count per term. The three slots are read and written by index, and inherited change tracking
 * decides which of them a store writes.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.MatrixShredCount;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Per-term hit count of a matrix shred document, one row per
 * (document, term).
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class MatrixShredCountRecord extends UpdatableRecordImpl<MatrixShredCountRecord> {

    // Records are Serializable, and this fixes the stream version for the class.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>matrix_shred_count.matrix_shred_document_id</code>.
     */
    public void setMatrixShredDocumentId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>matrix_shred_count.matrix_shred_document_id</code>.
     */
    public Integer getMatrixShredDocumentId() {
        return (Integer) get(0);
    }

    /**
     * Setter for <code>matrix_shred_count.term_id</code>.
     */
    public void setTermId(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>matrix_shred_count.term_id</code>.
     */
    public Integer getTermId() {
        // term_id is the second key column, paired with the document id in slot 0.
        return (Integer) get(1);
    }

    /**
     * Setter for <code>matrix_shred_count.hit_count</code>.
     */
    public void setHitCount(Integer value) {
        set(2, value);
    }

    /**
     * Getter for <code>matrix_shred_count.hit_count</code>.
     */
    public Integer getHitCount() {
        // The hit count is a boxed Integer, so null (unset) differs from 0 (no hits). Callers
        // summing counts must check for null.
        return (Integer) get(2);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<Integer, Integer> key() {
        // Returns (matrix_shred_document_id, term_id) in slot order. Document 4 and term 11 give
        // value1() 4 and value2() 11.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached MatrixShredCountRecord
     */
    public MatrixShredCountRecord() {
        super(MatrixShredCount.MATRIX_SHRED_COUNT);
    }

    /**
     * Create a detached, initialised MatrixShredCountRecord
     */
    public MatrixShredCountRecord(Integer matrixShredDocumentId, Integer termId, Integer hitCount) {
        super(MatrixShredCount.MATRIX_SHRED_COUNT);

        setMatrixShredDocumentId(matrixShredDocumentId);
        setTermId(termId);
        setHitCount(hitCount);
        // Clears the changed flags the three setters raised on null slots of NOT NULL columns, so
        // an insert leaves those to the database.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised MatrixShredCountRecord
     */
    public MatrixShredCountRecord(com.calvitra.documentstore.db.tables.pojos.MatrixShredCount value) {
        super(MatrixShredCount.MATRIX_SHRED_COUNT);

        // A null POJO leaves all three slots null and skips the flag reset.
        if (value != null) {
            setMatrixShredDocumentId(value.getMatrixShredDocumentId());
            setTermId(value.getTermId());
            setHitCount(value.getHitCount());
            resetChangedOnNotNull();
        }
    }
}
