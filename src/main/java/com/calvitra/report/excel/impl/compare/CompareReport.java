package com.calvitra.report.excel.impl.compare;

import com.calvitra.nextgen.dto.AmendmentReportChangeSummary;
import com.calvitra.nextgen.dto.AmendmentReportCriticalitySummary;
import com.calvitra.report.excel.impl.ExcelReport;
import com.calvitra.terms.ComparedParagraphInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The comparison of two versions of a document: their names, each paragraph (or cell) with its
 * old and new text and how it changed, and the summaries of changes and review criticality. It is
 * stored as JSON and written out as an Excel report.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class CompareReport extends ExcelReport {

    private String oldFilename;
    private String newFilename;
    /** The compared paragraphs by part of the document (for workbooks, by sheet). */
    private Map<String, List<ComparedParagraphInfo>> comparedParagraphInfos = new LinkedHashMap<>();
    private Map<String, AmendmentReportChangeSummary> changeSummary;
    private Map<String, AmendmentReportCriticalitySummary> criticalitySummary;
}
