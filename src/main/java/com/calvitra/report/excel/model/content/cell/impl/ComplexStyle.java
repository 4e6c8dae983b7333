package com.calvitra.report.excel.model.content.cell.impl;

import com.calvitra.report.excel.model.content.cell.CellStyle;
import com.calvitra.report.excel.model.content.styled.StyleCellFactory;

/** A hit cell filled with a term's own colour (registered with ExcelStyle.generateCustomStyle). */
public class ComplexStyle extends CellStyle {

    public ComplexStyle(String hitColour) {
        super(StyleCellFactory.createHitStyleCell(hitColour));
    }
}
