/*
 * Number formatting that always passes the workbook's date-system flag, set at construction, to
 * DataFormatter's four-argument formatRawCellContents, so dates follow that system.
 */
package com.calvitra.retrieval.excel;

import org.apache.poi.ss.usermodel.DataFormatter;

/**
 * Formats raw numeric cell contents using the workbook's date system
 * (1900 or 1904).
 */
final class WorkbookDateFormatter extends DataFormatter {

    private final boolean date1904;

    WorkbookDateFormatter(final boolean date1904) {
        this.date1904 = date1904;
    }

    @Override
    public String formatRawCellContents(
            final double value,
            final int formatIndex,
            final String formatString) {
        return formatRawCellContents(value, formatIndex, formatString, date1904);
    }
}
