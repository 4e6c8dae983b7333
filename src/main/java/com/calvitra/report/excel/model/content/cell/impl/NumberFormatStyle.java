/*
 * Pairs a cell style with a number pattern string, which Lombok exposes through getPattern.
 * StyleCellFactory builds the style from the given ExcelStylesEnum.Cell strategy and passes it to
 * CellStyle.
 */
package com.calvitra.report.excel.model.content.cell.impl;

import com.calvitra.report.excel.model.content.cell.CellStyle;
import com.calvitra.report.excel.model.content.styled.StyleCellFactory;
import com.calvitra.report.excel.style.ExcelStylesEnum;

import lombok.Getter;

/**
 * Accepts a number formatting/pattern to apply to the number rendering.
 */
@Getter
public class NumberFormatStyle extends CellStyle {

    private final String pattern;

    public NumberFormatStyle(ExcelStylesEnum.Cell cellStyleStrategy, String pattern) {
        super(StyleCellFactory.createStyleCell(cellStyleStrategy));
        this.pattern = pattern;
    }

}
