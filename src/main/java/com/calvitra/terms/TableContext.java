package com.calvitra.terms;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Where a paragraph sits in a table: table, row and cell, and how the cell is merged (hMerge: the
 * columns it spans; vMerge: it continues the cell above).
 */
@Getter
@Builder
@AllArgsConstructor
public class TableContext {
    private final Integer tableId;
    private final Integer rowIndex;
    private final Integer cellId;
    @Builder.Default
    private final int hMerge = 1;
    private final boolean vMerge;
    private final boolean firstRow;

    public int getHMerge() {
        return hMerge;
    }

    public boolean getVMerge() {
        return vMerge;
    }
}
