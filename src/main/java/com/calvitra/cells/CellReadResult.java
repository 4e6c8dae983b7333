package com.calvitra.cells;

/** Totals of one cell read. */
public record CellReadResult(int cellsRead, int rowsDelivered) {}
