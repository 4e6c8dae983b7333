/*
 * Cell style naming one workbook cell style, which the factory turns into a style key with no hit
 * colour.
 */
package com.calvitra.report.excel.model.content.cell.impl;

import com.calvitra.report.excel.model.content.cell.CellStyle;
import com.calvitra.report.excel.model.content.styled.StyleCellFactory;
import com.calvitra.report.excel.style.ExcelStylesEnum;

/** One of the workbook's named cell styles. */
public class SimpleStyle extends CellStyle {

    public SimpleStyle(ExcelStylesEnum.Cell cell) {
        super(StyleCellFactory.createStyleCell(cell));
    }
}
