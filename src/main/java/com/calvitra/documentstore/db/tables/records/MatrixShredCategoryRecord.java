/*
 * Maps one row of matrix_shred_category, a category band on a matrix shred. It holds an Integer id
 * as the sole primary key, the owning matrix_shred_id, a display position, a name and an optional
 * colour string. Slots 0 to 4 are read and written by index, and inherited change tracking decides
 * which columns a store writes. Terms are attached to a band through
 * MatrixShredCategoryTermRecord, whose category_id refers to this id.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.MatrixShredCategory;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * A category band on a matrix shred, with a display position, a name and an
 * optional colour.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class MatrixShredCategoryRecord extends UpdatableRecordImpl<MatrixShredCategoryRecord> {

    // Records are Serializable, and this fixes the stream version for the class.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>matrix_shred_category.id</code>.
     */
    public void setId(Integer value) {
        set(0, value);
    }

    /**
     * Getter for <code>matrix_shred_category.id</code>.
     */
    public Integer getId() {
        return (Integer) get(0);
    }

    /**
     * Setter for <code>matrix_shred_category.matrix_shred_id</code>.
     */
    public void setMatrixShredId(Integer value) {
        set(1, value);
    }

    /**
     * Getter for <code>matrix_shred_category.matrix_shred_id</code>.
     */
    public Integer getMatrixShredId() {
        // Returns the parent matrix shred id, or null when unset. Nothing here checks that the
        // parent exists.
        return (Integer) get(1);
    }

    /**
     * Setter for <code>matrix_shred_category.position</code>.
     */
    public void setPosition(Integer value) {
        set(2, value);
    }

    /**
     * Getter for <code>matrix_shred_category.position</code>.
     */
    public Integer getPosition() {
        // Position is a boxed Integer. This record enforces neither uniqueness nor range, so
        // callers ordering bands must handle nulls and ties.
        return (Integer) get(2);
    }

    /**
     * Setter for <code>matrix_shred_category.name</code>.
     */
    public void setName(String value) {
        set(3, value);
    }

    /**
     * Getter for <code>matrix_shred_category.name</code>.
     */
    public String getName() {
        return (String) get(3);
    }

    /**
     * Setter for <code>matrix_shred_category.colour</code>.
     */
    public void setColour(String value) {
        set(4, value);
    }

    /**
     * Getter for <code>matrix_shred_category.colour</code>.
     */
    public String getColour() {
        // Colour may be null, since it is optional. No format is checked here.
        return (String) get(4);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Integer> key() {
        // The key is the single Integer id. A category with id 12 gives key().value1() of 12.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached MatrixShredCategoryRecord
     */
    public MatrixShredCategoryRecord() {
        super(MatrixShredCategory.MATRIX_SHRED_CATEGORY);
    }

    /**
     * Create a detached, initialised MatrixShredCategoryRecord
     */
    public MatrixShredCategoryRecord(Integer id, Integer matrixShredId, Integer position, String name, String colour) {
        super(MatrixShredCategory.MATRIX_SHRED_CATEGORY);

        setId(id);
        setMatrixShredId(matrixShredId);
        setPosition(position);
        setName(name);
        setColour(colour);
        // Clears the changed flags the five setters raised on null slots of NOT NULL columns. For
        // example, passing id as null lets an insert use the database default.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised MatrixShredCategoryRecord
     */
    public MatrixShredCategoryRecord(com.calvitra.documentstore.db.tables.pojos.MatrixShredCategory value) {
        super(MatrixShredCategory.MATRIX_SHRED_CATEGORY);

        // A null POJO leaves every slot null and skips the flag reset.
        if (value != null) {
            setId(value.getId());
            setMatrixShredId(value.getMatrixShredId());
            setPosition(value.getPosition());
            setName(value.getName());
            setColour(value.getColour());
            resetChangedOnNotNull();
        }
    }
}
