/*
 * Maps a report type to a new, empty Excel report object: the plain-language type gives a
 * readability report and the compare-doc type gives a document comparison. A null type or any
 * other type is rejected with IllegalArgumentException.
 */
package com.calvitra.report.excel.factory;

import com.calvitra.report.ReportType;
import com.calvitra.report.excel.impl.ExcelReport;
import com.calvitra.report.excel.impl.compare.CompareDocs;
import com.calvitra.report.excel.impl.readability.ReadabilityReport;

/** The Excel report of a report type. */
public final class ExcelReportFactory {

    private ExcelReportFactory() {
    }

    public static ExcelReport createExcelReport(ReportType reportType) {
        if (reportType == null) {
            throw new IllegalArgumentException("No report type");
        }
        return switch (reportType) {
            case PLAIN_LANGUAGE_EXCEL -> new ReadabilityReport();
            case EXCEL_COMPARE_DOC -> new CompareDocs();
            default -> throw new IllegalArgumentException("Not an Excel report: " + reportType);
        };
    }
}
