/*
 * Holds one CELLS row as a jOOQ updatable record with seven columns at fixed positions 0 to 6,
 * keyed by a single Long. Setters write by position and mark the column as changed for the next
 * store, and getters cast the stored object back to its Java type. A row is built empty, from
 * seven values, or from the Cells pojo, and the filled constructors then clear change flags on
 * null values in non-nullable columns.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.Cells;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class CellsRecord extends UpdatableRecordImpl<CellsRecord> {

    private static final long serialVersionUID = 1L;

    public void setId(Long value) {
        set(0, value);
    }

    public Long getId() {
        // Position 0 and the Long cast must agree with the table definition; a mismatch fails only
        // at runtime with ClassCastException.
        return (Long) get(0);
    }

    public void setDocId(Long value) {
        set(1, value);
    }

    public Long getDocId() {
        return (Long) get(1);
    }

    public void setStats(String value) {
        set(2, value);
    }

    public String getStats() {
        return (String) get(2);
    }

    public void setSheetIndex(Integer value) {
        set(3, value);
    }

    public Integer getSheetIndex() {
        // Boxed Integer, so an unset or NULL index comes back as null, and using it as an int
        // without a check throws NullPointerException.
        return (Integer) get(3);
    }

    public void setRowIndex(Integer value) {
        set(4, value);
    }

    public Integer getRowIndex() {
        return (Integer) get(4);
    }

    public void setCellIndex(Integer value) {
        set(5, value);
    }

    public Integer getCellIndex() {
        return (Integer) get(5);
    }

    public void setWordCount(Integer value) {
        set(6, value);
    }

    public Integer getWordCount() {
        return (Integer) get(6);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Long> key() {
        // Correct only while the primary key is a single Long column, as the Record1<Long> cast
        // assumes.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached CellsRecord
     */
    public CellsRecord() {
        // Starts detached with all seven fields null and no change flags.
        super(Cells.CELLS);
    }

    /**
     * Create a detached, initialised CellsRecord
     */
    public CellsRecord(Long id, Long docId, String stats, Integer sheetIndex, Integer rowIndex, Integer cellIndex, Integer wordCount) {
        // Arguments follow positions 0 to 6. sheetIndex, rowIndex, cellIndex and wordCount are
        // adjacent Integers, so swapping any two compiles and fills the wrong column.
        super(Cells.CELLS);

        setId(id);
        setDocId(docId);
        setStats(stats);
        setSheetIndex(sheetIndex);
        setRowIndex(rowIndex);
        setCellIndex(cellIndex);
        setWordCount(wordCount);
        // Clears the flags raised by the setters on null values in non-nullable columns, so an
        // insert lets the database supply those values.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised CellsRecord
     */
    public CellsRecord(com.calvitra.documentstore.db.tables.pojos.Cells value) {
        super(Cells.CELLS);

        // A null pojo gives an empty, unflagged record rather than an exception.
        if (value != null) {
            setId(value.getId());
            setDocId(value.getDocId());
            setStats(value.getStats());
            setSheetIndex(value.getSheetIndex());
            setRowIndex(value.getRowIndex());
            setCellIndex(value.getCellIndex());
            setWordCount(value.getWordCount());
            resetChangedOnNotNull();
        }
    }
}
