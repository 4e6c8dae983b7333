/*
 * An immutable column header, created through its nested Builder. Builder fields left unset
 * default to width 15, height 0 and the row-header cell style, and the header content stays null.
 */
package com.calvitra.report.excel.model.components.report_table.column;

import com.calvitra.report.excel.model.content.cell.CellContent;
import com.calvitra.report.excel.style.ExcelStylesEnum;

import lombok.Getter;

/** A column's header cell: its content and style, and the column's width (characters) and header height (points). */
@Getter
public class ColumnHeader {

    private final CellContent header;
    private final int width;
    private final int height;
    private final ExcelStylesEnum.Cell headerCellStyle;

    private ColumnHeader(Builder builder) {
        this.header = builder.header;
        this.width = builder.width;
        this.height = builder.height;
        this.headerCellStyle = builder.headerCellStyle;
    }

    public static class Builder {
        private CellContent header;
        private int width = 15;
        /**
         * A height of 0 leaves the header row's height unchanged, because the visitor acts only on
         * positive heights.
         */
        private int height;
        /**
         * This is the default style, and ColumnUtils also sets it explicitly for every header it
         * builds.
         */
        private ExcelStylesEnum.Cell headerCellStyle = ExcelStylesEnum.Cell.ROW_HEADER;

        public Builder header(CellContent header) {
            this.header = header;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder headerCellStyle(ExcelStylesEnum.Cell headerCellStyle) {
            this.headerCellStyle = headerCellStyle;
            return this;
        }

        public ColumnHeader build() {
            return new ColumnHeader(this);
        }
    }
}
