/*
 * Maps one row of matrix_shred_category_term, linking one category band to one term. The composite
 * primary key is the pair (category_id, term_id), so the record also carries only a position and
 * an optional colour. Slots 0 to 3 are read and written by index, and inherited change tracking
 * decides which columns a store writes.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.MatrixShredCategoryTerm;

import org.jooq.Record2;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Links a matrix shred category band to a term it spans, keyed by
 * {@code (category_id, term_id)}, with a position and an optional colour.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class MatrixShredCategoryTermRecord extends UpdatableRecordImpl<MatrixShredCategoryTermRecord> {

    // Records are Serializable, and this fixes the stream version for the class.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>matrix_shred_category_term.category_id</code>.
     */
    public void setCategoryId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>matrix_shred_category_term.category_id</code>.
     */
    public Integer getCategoryId() {
        // category_id is the first key column and must stay in slot 0, which key() relies on.
        return (Integer) get(0);
    }

    /**
     * Setter for <code>matrix_shred_category_term.term_id</code>.
     */
    public void setTermId(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>matrix_shred_category_term.term_id</code>.
     */
    public Integer getTermId() {
        // term_id is the second key column. A given category can list each term id only once,
        // since the pair forms the primary key.
        return (Integer) get(1);
    }

    /**
     * Setter for <code>matrix_shred_category_term.position</code>.
     */
    public void setPosition(Integer value) {
        set(2, value);
    }

    /**
     * Getter for <code>matrix_shred_category_term.position</code>.
     */
    public Integer getPosition() {
        // Position is a boxed Integer, null until set. No ordering rule is enforced here.
        return (Integer) get(2);
    }

    /**
     * Setter for <code>matrix_shred_category_term.colour</code>.
     */
    public void setColour(String value) {
        set(3, value);
    }

    /**
     * Getter for <code>matrix_shred_category_term.colour</code>.
     */
    public String getColour() {
        // Colour is optional and may be null. Its format is not checked.
        return (String) get(3);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record2<Integer, Integer> key() {
        // Returns the pair (category_id, term_id). A link of category 3 to term 9 gives value1() 3
        // and value2() 9. The cast fails unless the table key is exactly these two columns in this
        // order.
        return (Record2) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached MatrixShredCategoryTermRecord
     */
    public MatrixShredCategoryTermRecord() {
        super(MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM);
    }

    /**
     * Create a detached, initialised MatrixShredCategoryTermRecord
     */
    public MatrixShredCategoryTermRecord(Integer categoryId, Integer termId, Integer position, String colour) {
        super(MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM);

        setCategoryId(categoryId);
        setTermId(termId);
        setPosition(position);
        setColour(colour);
        // Clears the changed flags the four setters raised on null slots of NOT NULL columns, so
        // an insert does not send explicit nulls to them.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised MatrixShredCategoryTermRecord
     */
    public MatrixShredCategoryTermRecord(com.calvitra.documentstore.db.tables.pojos.MatrixShredCategoryTerm value) {
        super(MatrixShredCategoryTerm.MATRIX_SHRED_CATEGORY_TERM);

        // A null POJO gives an empty record with no flags touched.
        if (value != null) {
            setCategoryId(value.getCategoryId());
            setTermId(value.getTermId());
            setPosition(value.getPosition());
            setColour(value.getColour());
            resetChangedOnNotNull();
        }
    }
}
