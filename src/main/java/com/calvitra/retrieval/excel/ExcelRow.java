/*
 * A worksheet row as a zero-based index and its sorted cell texts; it counts as blank when it has
 * no cells.
 */
package com.calvitra.retrieval.excel;

import java.util.SortedMap;

/**
 * One worksheet row: its zero-based index and its cell texts keyed by column index.
 */
public record ExcelRow(int index, SortedMap<Integer, String> cells) {

    public boolean isBlank() {
        return cells.isEmpty();
    }
}
