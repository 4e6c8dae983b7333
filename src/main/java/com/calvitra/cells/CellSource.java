/*
 * Maps each stored cell table onto the same set of jOOQ fields, so one query and one assembler
 * serve all of them. Each constant fixes the table, its parent-id column, the id, position and
 * payload columns, and how the payload is decoded. CellQuerySpec and CellRecordFetcher build their
 * query from the conditions and ordering defined here.
 */
package com.calvitra.cells;

import com.calvitra.documentstore.db.Tables;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.impl.DSL;

/**
 * One physical cell store: its table, columns and payload shape.
 */
public enum CellSource {

    /**
     * The id and payload columns are coerced to Long and String so that every store offers the
     * fetcher the same field types. Only this store's payload goes through the event parser.
     */
    LEGACY_DOCUMENT(Tables.CELLS, Tables.CELLS.DOC_ID, Tables.CELLS.ID.coerce(Long.class),
            Tables.CELLS.SHEET_INDEX, Tables.CELLS.ROW_INDEX, Tables.CELLS.CELL_INDEX,
            Tables.CELLS.STATS.coerce(String.class), PayloadShape.TOKEN_WALK),
    NEXTGEN_DOCUMENT(Tables.NEXTGEN_DOCUMENT_CELL, Tables.NEXTGEN_DOCUMENT_CELL.NEXTGEN_DOCUMENT_ID,
            Tables.NEXTGEN_DOCUMENT_CELL.ID.coerce(Long.class),
            Tables.NEXTGEN_DOCUMENT_CELL.SHEET_INDEX, Tables.NEXTGEN_DOCUMENT_CELL.ROW_INDEX,
            Tables.NEXTGEN_DOCUMENT_CELL.CELL_INDEX, Tables.NEXTGEN_DOCUMENT_CELL.STATS.coerce(String.class),
            PayloadShape.SINGLE_ROW_OBJECT),
    SHREDDING_REPORT(Tables.SHREDDING_REPORT_CELL, Tables.SHREDDING_REPORT_CELL.SHREDDING_REPORT_ID,
            Tables.SHREDDING_REPORT_CELL.ID.coerce(Long.class),
            Tables.SHREDDING_REPORT_CELL.SHEET_INDEX, Tables.SHREDDING_REPORT_CELL.ROW_INDEX,
            Tables.SHREDDING_REPORT_CELL.CELL_INDEX, Tables.SHREDDING_REPORT_CELL.STATS.coerce(String.class),
            PayloadShape.SINGLE_ROW_OBJECT);

    /** How a store's payload is decoded. */
    public enum PayloadShape {
        /** Parsed with the event parser; the first row's cells are taken. */
        TOKEN_WALK,
        /** One ExcelRow object. */
        SINGLE_ROW_OBJECT
    }

    private final Table<?> table;
    /**
     * Left untyped because parent-id columns differ between tables; parentIdEquals coerces it to
     * Long when comparing.
     */
    private final Field<?> parentIdField;
    private final Field<Long> idField;
    private final Field<Integer> sheetIndexField;
    private final Field<Integer> rowIndexField;
    private final Field<Integer> cellIndexField;
    private final Field<String> statsField;
    private final PayloadShape payloadShape;

    CellSource(Table<?> table, Field<?> parentIdField, Field<Long> idField, Field<Integer> sheetIndexField,
               Field<Integer> rowIndexField, Field<Integer> cellIndexField, Field<String> statsField,
               PayloadShape payloadShape) {
        this.table = table;
        this.parentIdField = parentIdField;
        this.idField = idField;
        this.sheetIndexField = sheetIndexField;
        this.rowIndexField = rowIndexField;
        this.cellIndexField = cellIndexField;
        this.statsField = statsField;
        this.payloadShape = payloadShape;
    }

    public Table<?> table() {
        return table;
    }

    public Field<Long> idField() {
        return idField;
    }

    public Field<Integer> sheetIndexField() {
        return sheetIndexField;
    }

    public Field<Integer> rowIndexField() {
        return rowIndexField;
    }

    public Field<Integer> cellIndexField() {
        return cellIndexField;
    }

    public Field<String> statsField() {
        return statsField;
    }

    public PayloadShape payloadShape() {
        return payloadShape;
    }

    public Condition sheetIndexBetween(int fromInclusive, int toInclusive) {
        return sheetIndexField.between(fromInclusive, toInclusive);
    }

    public Condition parentIdEquals(long parentId) {
        // The coercion lets a long parent id be compared whatever the column's declared type is.
        return parentIdField.coerce(Long.class).eq(parentId);
    }

    /** The keyset predicate: strictly after the given cell in stream order. */
    public Condition after(CellRecord cell) {
        // The row-value comparison is lexicographic and matches orderBy. For example, after (1, 4,
        // 2, 90) matches (1, 4, 2, 91), (1, 4, 3, any id) and (1, 5, 0, any id), but not (1, 4, 2,
        // 90) itself.
        return DSL.row(sheetIndexField, rowIndexField, cellIndexField, idField).gt(
                DSL.row(cell.sheetIndex(), cell.rowIndex(), cell.cellIndex(), cell.id()));
    }

    /** The store's stream order. */
    public Field<?>[] orderBy() {
        // The id comes last so that records at the same cell position still have a fixed order,
        // which the keyset predicate above relies on.
        return new Field<?>[] {sheetIndexField, rowIndexField, cellIndexField, idField};
    }
}
