/*
 * Reads a shredding report's table layout version to decide whether tables were recorded as table
 * rows or as paragraphs.
 */
package com.calvitra.nextgen.util;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;

/**
 * Derives the table representation recorded in a shredding report.
 */
public final class ShredTableLayout {

    public static final int PARAGRAPHS = 0;

    public static final int TABLE_ROWS = 1;

    private ShredTableLayout() {
    }

    /** A null value is treated as paragraphs. */
    public static boolean showsTableRows(ShreddingReport report) {
        Integer layoutVersion = report.getTableLayoutVersion();
        // Any version at or above TABLE_ROWS counts as rows. For example, 1 or 2 gives true, and 0
        // or null gives false.
        return layoutVersion != null && layoutVersion >= TABLE_ROWS;
    }
}
