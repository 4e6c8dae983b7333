/*
 * Wraps a LocalDate as cell content. A null date is empty with length 0; otherwise length is that
 * of the yyyy-MM-dd text, which is 10.
 */
package com.calvitra.report.excel.model.content.cell.impl;

import com.calvitra.report.excel.model.content.cell.CellContent;

import java.time.LocalDate;

import lombok.Getter;

@Getter
public class SimpleDate implements CellContent {
    private final LocalDate value;

    public SimpleDate(LocalDate value) {
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return this.value == null;
    }

    @Override
    public int length() {
        return this.value == null ? 0 : this.value.toString().length();
    }

}
