/*
 * Describes the filter for one cell read: one parent's cells, narrowed to a sheet window only when
 * both bounds are given.
 */
package com.calvitra.cells;

import org.jooq.Condition;

public record CellQuerySpec(CellSource source, long parentId,
                            Integer fromSheetInclusive, Integer toSheetInclusive) {

    /** All cells of one parent, optionally bounded to a sheet-index window. */
    public Condition whereClause() {
        Condition where = source.parentIdEquals(parentId);
        // A single bound on its own is ignored, and every sheet is read.
        if (fromSheetInclusive != null && toSheetInclusive != null) {
            where = where.and(source.sheetIndexBetween(fromSheetInclusive, toSheetInclusive));
        }
        return where;
    }
}
