package com.calvitra.report.excel.model.spreadsheet.sheet;

import lombok.Builder;
import lombok.Getter;

/** A sheet to create: its tab name, its number in the workbook and its settings. */
@Getter
@Builder
public class ExcelSheetParameters {

    private final String tabName;
    private final int id;
    @Builder.Default
    private final SheetProperties sheetProperties = new SheetProperties.Builder().build();
}
