/*
 * Sends an Excel report to one of two writer services by its runtime class: ReadabilityReport
 * instances go to the readability service and CompareReport instances to the compare service, and
 * the string each service returns is passed back unchanged. Any other class gets an
 * IllegalArgumentException, and exceptions from the writers propagate as they are.
 */
package com.calvitra.report.excel.controller;

import com.calvitra.report.excel.impl.ExcelReport;
import com.calvitra.report.excel.impl.compare.CompareReport;
import com.calvitra.report.excel.impl.readability.ReadabilityReport;
import com.calvitra.report.excel.service.CompareReportService;
import com.calvitra.report.excel.service.ReadabilityReportService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Hands an Excel report to the service that writes its kind, and returns its download URL. */
@Component
@RequiredArgsConstructor
public class ExcelReportController {

    private final ReadabilityReportService readabilityReportService;
    private final CompareReportService compareReportService;

    public String generateReport(ExcelReport excelReport) throws Exception {
        if (excelReport instanceof ReadabilityReport) {
            return readabilityReportService.generateReport(excelReport);
        }
        if (excelReport instanceof CompareReport) {
            return compareReportService.generateReport(excelReport);
        }
        // A null report also throws here, with a NullPointerException, because instanceof is false
        // for null and getClass is then called on it.
        throw new IllegalArgumentException("No writer for report " + excelReport.getClass().getSimpleName());
    }
}
