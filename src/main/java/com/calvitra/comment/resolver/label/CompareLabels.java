/*
 * Labels for compare result rows: the 1-based row number, then the sheet, e.g. "Row 4 · Results".
 */
package com.calvitra.comment.resolver.label;

import com.calvitra.terms.ComparedParagraphInfo;

public final class CompareLabels {

    private static final String SEPARATOR = " \u00b7 ";

    private CompareLabels() {
        throw new IllegalStateException("Utility class");
    }

    /** The row itself is not needed for the label; it has been checked to exist. */
    public static String result(String sheetName, int rawStartIndex, ComparedParagraphInfo row) {
        String label = "Row " + (rawStartIndex + 1);
        return sheetName == null || sheetName.isBlank() ? label : label + SEPARATOR + sheetName.trim();
    }
}
