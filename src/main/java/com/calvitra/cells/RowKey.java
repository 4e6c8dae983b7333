package com.calvitra.cells;

/** The row a cell belongs to. */
public record RowKey(int sheetIndex, int rowIndex) {}
