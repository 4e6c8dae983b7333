/*
 * Writes a table into a (streaming) sheet: a bold header row on construction, then one row per
 * list of values passed to accept, in order. finish freezes the header row, adds an autofilter
 * and sizes the columns from the longest text written to them (wrapped columns get a fixed,
 * wider width). Works with streamed sheets, where rows cannot be revisited.
 */
package com.calvitra.common.excel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class TabularSheetWriter implements Consumer<List<Object>> {

    private static final int CHAR_WIDTH_UNITS = 256;
    private static final int MIN_WIDTH_CHARS = 10;
    private static final int MAX_WIDTH_CHARS = 60;
    private static final int WRAPPED_WIDTH_CHARS = 80;

    private final Sheet sheet;
    private final SheetStyles styles;
    private final int columnCount;
    private final int[] widths;
    private final Set<Integer> wrappedColumns = new HashSet<>();
    private int nextRow;

    public TabularSheetWriter(Sheet sheet, SheetStyles styles, List<String> headers) {
        this.sheet = sheet;
        this.styles = styles;
        this.columnCount = headers.size();
        this.widths = new int[columnCount];
        Row header = sheet.createRow(nextRow++);
        for (int c = 0; c < columnCount; c++) {
            SheetCells.write(header.createCell(c), headers.get(c), styles.bold(), styles);
            widths[c] = Math.max(MIN_WIDTH_CHARS, headers.get(c).length());
        }
    }

    /** Wraps the text of the column (0-based), for long free text. */
    public TabularSheetWriter wrapColumn(int column) {
        wrappedColumns.add(column);
        return this;
    }

    @Override
    public void accept(List<Object> values) {
        Row row = sheet.createRow(nextRow++);
        for (int c = 0; c < values.size(); c++) {
            Object value = values.get(c);
            SheetCells.write(row.createCell(c), value, wrappedColumns.contains(c) ? styles.wrapped() : null, styles);
            if (c < columnCount && value != null) {
                widths[c] = Math.max(widths[c], Math.min(MAX_WIDTH_CHARS, value.toString().length()));
            }
        }
    }

    /** Number of data rows written (the header row not counted). */
    public int rowCount() {
        return nextRow - 1;
    }

    public void finish() {
        sheet.createFreezePane(0, 1);
        if (columnCount > 0) {
            sheet.setAutoFilter(new CellRangeAddress(0, Math.max(0, nextRow - 1), 0, columnCount - 1));
        }
        for (int c = 0; c < columnCount; c++) {
            int chars = wrappedColumns.contains(c) ? WRAPPED_WIDTH_CHARS : widths[c] + 2;
            sheet.setColumnWidth(c, chars * CHAR_WIDTH_UNITS);
        }
    }
}
