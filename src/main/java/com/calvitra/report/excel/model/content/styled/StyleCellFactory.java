package com.calvitra.report.excel.model.content.styled;

import com.calvitra.report.excel.style.ExcelStylesEnum;

/** Builds the style keys of cells: a named workbook cell style, or a hit colour. */
public final class StyleCellFactory {

    private StyleCellFactory() {
    }

    /** A cell style key: the named style, or (for hit cells) the hit colour. */
    public static class StyledCell {
        private final ExcelStylesEnum.Cell cell;
        private final String hitColour;

        public StyledCell(ExcelStylesEnum.Cell cell, String hitColour) {
            this.cell = cell;
            this.hitColour = hitColour;
        }

        public ExcelStylesEnum.Cell getCell() {
            return cell;
        }

        public String getHitColour() {
            return hitColour;
        }
    }

    public static StyledCell createStyleCell(ExcelStylesEnum.Cell cell) {
        return new StyledCell(cell, null);
    }

    public static StyledCell createHitStyleCell(String hitColour) {
        return new StyledCell(null, hitColour);
    }
}
