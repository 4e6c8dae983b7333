package com.calvitra.report;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The reports that can be downloaded, each with the reportType request value that asks for it.
 */
@Getter
@RequiredArgsConstructor
public enum ReportType {
    PDF("pdf"),
    PLAIN_LANGUAGE_PDF("plainLanguagePdf"),
    PLAIN_LANGUAGE_EXCEL("plainLanguageExcel"),
    ANNOTATED_DOCX_CLEAR_LANGUAGE("annotatedDocxClearLanguage"),
    ANNOTATED_ACRONYM_DOC("annotatedAcronymDoc"),
    DETAILED_DOCS_ACRONYMS("detailedDocsAcronyms"),
    EXCEL_ACRONYMS("excelAcronyms"),
    EXCEL_COMPARE_DOC("excelCompareDoc"),
    EXCEL_SIMPLE_SHRED("excelSimpleShred"),
    EXCEL_CATEGORY_SHRED("excelCategoryShred");

    private final String value;

    /** The report of a request value, matched by value or constant name ignoring case; null if none. */
    public static ReportType of(String reportType) {
        if (reportType == null) {
            return null;
        }
        return Arrays.stream(values())
                .filter(t -> t.value.equalsIgnoreCase(reportType) || t.name().equalsIgnoreCase(reportType))
                .findFirst()
                .orElse(null);
    }
}
