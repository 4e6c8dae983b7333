package com.calvitra.report.excel.model.content.cell;

/** What a spreadsheet cell shows. */
public interface CellContent {

    boolean isEmpty();

    /** Length of the shown text, used to size columns and rows. */
    int length();
}
