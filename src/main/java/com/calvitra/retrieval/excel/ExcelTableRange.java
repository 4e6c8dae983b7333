/*
 * A named table's cell range and whether it has a header row; containsRow includes the first and
 * last rows.
 */
package com.calvitra.retrieval.excel;

import org.apache.poi.ss.util.CellRangeAddress;

/**
 * A table range in a worksheet's table part.
 */
public record ExcelTableRange(String name, CellRangeAddress range, boolean hasHeaderRow) {

    public boolean containsRow(final int rowIndex) {
        return rowIndex >= range.getFirstRow() && rowIndex <= range.getLastRow();
    }
}
