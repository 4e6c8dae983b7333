package com.calvitra.excel;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

/** Receives the rows of a workbook, sheet by sheet, from Excel03Analyser or Excel07Analyser. */
public interface ExcelAnalysisCallback {

    /**
     * One row: its cells, its 1-based index in the sheet (0 for a sheet's header row, which carries
     * the sheet name), its index across the workbook and the sheet number.
     */
    void analyseExcelRow(List<Cell> cells, int index, String sheetName, int actualRowNo, int workbookSheetNo)
            throws JsonProcessingException;

    /** Called once at the end with the number of rows read and the size of each worksheet. */
    void setDocStats(String wordCount, List<Integer> worksheetSizes);

    /** The callback's list of sheet names, to which the analysers add each sheet as they reach it. */
    List<String> getSheetNames();
}
