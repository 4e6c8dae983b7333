package com.calvitra.report.excel.model.dto;

import com.calvitra.report.excel.impl.ExcelReport;
import com.calvitra.report.excel.service.spreadsheet.ExcelWorkbookService;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A report being written and the workbook it is written into. */
@Getter
@AllArgsConstructor
public class ExcelExportInstance {

    private final ExcelReport excelReport;
    private final ExcelWorkbookService excelWorkbookService;
}
