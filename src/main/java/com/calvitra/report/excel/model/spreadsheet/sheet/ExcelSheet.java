package com.calvitra.report.excel.model.spreadsheet.sheet;

import lombok.Getter;

import org.apache.poi.ss.usermodel.Sheet;

/** A workbook sheet being drawn: the POI sheet, how it was asked for, and its drawing state. */
@Getter
public class ExcelSheet {

    private final Sheet sheet;
    private final ExcelSheetParameters excelSheetParameters;
    private final ExcelSheetState excelSheetState;

    public ExcelSheet(Sheet sheet, ExcelSheetParameters excelSheetParameters) {
        this.sheet = sheet;
        this.excelSheetParameters = excelSheetParameters;
        this.excelSheetState = new ExcelSheetState(new ExcelSheetState.Position(0, 0));
    }

    public ExcelSheetState.Position getPosition() {
        return excelSheetState.getPosition();
    }
}
