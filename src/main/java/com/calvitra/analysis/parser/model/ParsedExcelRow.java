package com.calvitra.analysis.parser.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** One row of a workbook: its index, sheet, position in the workbook and its non-empty cells. */
@Getter
@Builder
public class ParsedExcelRow {
    private final int rowIndex;
    private final String sheetName;
    private final int sheetIndex;
    private final int workbookRowIndex;
    @Builder.Default
    private final List<ParsedExcelCell> cells = List.of();
}
