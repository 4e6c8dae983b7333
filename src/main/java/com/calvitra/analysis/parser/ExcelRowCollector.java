/*
 * Acts as the callback an Excel analyser drives: each analyseExcelRow call appends one
 * ParsedExcelRow in call order, and setDocStats records the count and the per-sheet sizes. Rows
 * only accumulate and are never cleared, so a fresh collector per workbook keeps rows from mixing.
 * Callers read the results through the Lombok getters afterwards.
 */
package com.calvitra.analysis.parser;

import com.calvitra.analysis.AnalyserUtils;
import com.calvitra.analysis.parser.model.ParsedExcelCell;
import com.calvitra.analysis.parser.model.ParsedExcelRow;
import com.calvitra.excel.Cell;
import com.calvitra.excel.ExcelAnalysisCallback;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;

/**
 * Shared ExcelAnalysisCallback that collects rows into ParsedExcelRow objects
 * and stores document-level statistics.
 */
@Getter
public class ExcelRowCollector implements ExcelAnalysisCallback {

    private final List<ParsedExcelRow> excelRows = new ArrayList<>();
    private final List<String> sheetNames = new ArrayList<>();
    private int paragraphCount;
    private List<Integer> worksheetSizes;

    @Override
    public void analyseExcelRow(@NotNull List<Cell> cells,
                                int index, String sheetName, int actualRowNo, int workbookSheetNo) {
        sheetName = AnalyserUtils.removeInvalidJSONCharacters(sheetName);

        List<ParsedExcelCell> parsedCells = new ArrayList<>();
        // Column indices are 1-based and come from list position, so the third cell gets
        // columnIndex 3 whatever its text, and empty or hidden cells still get an entry.
        for (int i = 0; i < cells.size(); i++) {
            var cell = cells.get(i);
            parsedCells.add(ParsedExcelCell.builder()
                    .text(cell.text)
                    .columnIndex(i + 1)
                    .hidden(cell.hidden)
                    .build());
        }

        excelRows.add(ParsedExcelRow.builder()
                .rowIndex(index)
                .sheetName(sheetName)
                .sheetIndex(workbookSheetNo)
                .workbookRowIndex(actualRowNo)
                .cells(parsedCells)
                .build());
    }

    @Override
    public void setDocStats(String wordCount, List<Integer> worksheetSizes) {
        // The analyser passes the count as a string, and a non-numeric value throws
        // NumberFormatException out of this callback.
        this.paragraphCount = Integer.parseInt(wordCount);
        this.worksheetSizes = worksheetSizes;
    }
}
