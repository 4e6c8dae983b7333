package com.calvitra.report.excel.model.content.cell;

import com.calvitra.report.excel.model.content.styled.StyleCellFactory;

/** How a spreadsheet cell looks: a named workbook cell style or a hit colour. */
public abstract class CellStyle {

    private final StyleCellFactory.StyledCell styledCell;

    protected CellStyle(StyleCellFactory.StyledCell styledCell) {
        this.styledCell = styledCell;
    }

    public StyleCellFactory.StyledCell getStyledCell() {
        return styledCell;
    }
}
