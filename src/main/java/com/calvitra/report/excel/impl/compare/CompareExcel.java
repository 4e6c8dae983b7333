package com.calvitra.report.excel.impl.compare;

/** The comparison of two versions of a workbook, cell by cell. */
public class CompareExcel extends CompareReport {
}
