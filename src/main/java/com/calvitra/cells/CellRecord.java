/*
 * Carries one stored cell's position and its raw payload; the sheet and row pair forms the key
 * that groups cells into rows.
 */
package com.calvitra.cells;

/**
 * One stored cell as read from a cell store, its payload still undecoded.
 */
public record CellRecord(
        long id,
        int sheetIndex,
        int rowIndex,
        int cellIndex,
        String rawStats
) {

    /** The workbook row this cell sits in; the row boundary is a change of this key. */
    public RowKey rowKey() {
        return new RowKey(sheetIndex, rowIndex);
    }
}
