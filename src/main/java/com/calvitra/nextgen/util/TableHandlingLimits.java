/*
 * Holds shared numeric caps for table handling: a character count per row and a largest cell span.
 */
package com.calvitra.nextgen.util;

public final class TableHandlingLimits {

    public static final int MAX_ROW_CHARS = 20_000;

    public static final int MAX_CELL_SPAN = 256;

    private TableHandlingLimits() {
    }
}
