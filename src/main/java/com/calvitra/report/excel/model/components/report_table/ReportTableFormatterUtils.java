/*
 * Builds header formattings that merge cells on the header row the sheet cursor is on.
 */
package com.calvitra.report.excel.model.components.report_table;

import com.calvitra.report.excel.model.components.report_table.column.Column;

import java.util.function.Predicate;

/** Formattings of report table headers. */
public final class ReportTableFormatterUtils {

    private ReportTableFormatterUtils() {
    }

    /** Merges the header cells of each run of neighbouring columns the predicate accepts. */
    public static ReportTable.HeaderFormatting mergeColumnsHeader(Predicate<Column> merged) {
        // Scans the columns from left to right for maximal runs that the predicate accepts, and
        // merges each run once. For example, accept flags F,T,T,F,T merge 1..2 and then 4..4.
        return (columns, sheet) -> {
            int i = 0;
            while (i < columns.size()) {
                if (!merged.test(columns.get(i))) {
                    i++;
                    continue;
                }
                int last = i;
                while (last + 1 < columns.size() && merged.test(columns.get(last + 1))) {
                    last++;
                }
                sheet.mergeCellsFromCurrentRow(i, last);
                i = last + 1;
            }
        };
    }
}
