/*
 * Represents a spreadsheet cell holding a formula that is built per row, along with an optional
 * cached result. formulaForRow supplies the formula text once the row number is known.
 * getCachedState and getCachedNumber describe the value stored with it. The cell never counts as
 * empty, and its length comes only from the cached number.
 */
package com.calvitra.report.excel.model.content.cell.impl;

import com.calvitra.report.excel.model.content.cell.CellContent;

import java.util.function.IntFunction;

public class FormulaContent implements CellContent {

    /**
     * The ability to generate a unique formula per row.
     *
     * Formula's generally reference other cells in the same row so should share the same row number.
     */
    private final IntFunction<String> formulaForRow;
    private final CachedState cachedState;
    // For optional cached value
    private final Double cachedNumber;

    public enum CachedState {
        NUMBER,
        BLANK,
        DIVIDE_BY_ZERO;
    }

    public FormulaContent(final IntFunction<String> formulaForRow, CachedState cachedState, Double cachedNumber) {
        this.formulaForRow = formulaForRow;
        this.cachedState = cachedState;
        this.cachedNumber = cachedNumber;
    }

    public String formulaForRow(int excelRowNumber) {
        return this.formulaForRow.apply(excelRowNumber);
    }

    public CachedState getCachedState() {
        return cachedState;
    }

    public Double getCachedNumber() {
        return this.cachedNumber;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int length() {
        // Example: a cached 12.5 gives length 4, while no cached number gives 0 even though a
        // formula is present.
        return this.cachedNumber == null ? 0 : String.valueOf(this.cachedNumber).length();
    }

}
