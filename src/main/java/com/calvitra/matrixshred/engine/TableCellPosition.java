package com.calvitra.matrixshred.engine;

/**
 * Locates a table cell by table, row and cell index; span may be null.
 */
public record TableCellPosition(int tableId, int rowIndex, int cellIndex, Integer span) {
}
