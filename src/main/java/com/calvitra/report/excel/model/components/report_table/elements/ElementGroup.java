package com.calvitra.report.excel.model.components.report_table.elements;

/** Which group a report table element belongs to: shown by default, or excluded from the report. */
public enum ElementGroup {
    DEFAULT,
    EXCLUDED
}
