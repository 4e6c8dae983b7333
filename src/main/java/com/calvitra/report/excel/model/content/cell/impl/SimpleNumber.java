/*
 * Wraps a nullable Double as cell content. Null is empty with length 0; otherwise length counts
 * String.valueOf characters, so 3.0 gives 3 and 1.0E7 gives 5.
 */
package com.calvitra.report.excel.model.content.cell.impl;

import com.calvitra.report.excel.model.content.cell.CellContent;

import lombok.Getter;

@Getter
public class SimpleNumber implements CellContent {
    private final Double value;

    public SimpleNumber(Double value) {
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return this.value == null;
    }

    @Override
    public int length() {
        return this.value == null ? 0 : String.valueOf(this.value).length();
    }

}
