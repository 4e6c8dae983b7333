/*
 * Immutable page and view settings of a sheet, made only through the nested Builder. Builder
 * fields start at defaults, chained calls override them, and build copies them. A default object
 * has zoom 1/1, fit width 1, fit height 0, automatic breaks and gridlines on, fit to page off and
 * no filter range.
 */
package com.calvitra.report.excel.model.spreadsheet.sheet;

import lombok.Getter;

import org.apache.poi.ss.util.CellRangeAddress;

/** Page and view settings of a sheet: zoom, fit to page, gridlines, auto filter. */
@Getter
public class SheetProperties {

    /** A zoom fraction: numerator / denominator (3 and 4 is 75%). */
    @Getter
    public static class Zoom {
        private final int numerator;
        private final int denominator;

        public Zoom(int numerator, int denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }
    }

    /**
     * A fraction of 100%; the default 1/1 gives 100%, Zoom(3, 4) gives 75%.
     */
    private final Zoom zoom;
    private final int fitWidth;
    private final int fitHeight;
    private final boolean autoBreaks;
    private final boolean fitToPage;
    private final boolean displayGridlines;
    /**
     * Null, the builder default, stands for no auto filter.
     */
    private final CellRangeAddress filterCellRange;

    /**
     * Copies every builder field, so later builder calls do not change an object that was already
     * built.
     */
    private SheetProperties(Builder builder) {
        this.zoom = builder.zoom;
        this.fitWidth = builder.fitWidth;
        this.fitHeight = builder.fitHeight;
        this.autoBreaks = builder.autoBreaks;
        this.fitToPage = builder.fitToPage;
        this.displayGridlines = builder.displayGridlines;
        this.filterCellRange = builder.filterCellRange;
    }

    /** Defaults: 100% zoom, one page wide, automatic page breaks, gridlines shown, no filter. */
    public static class Builder {
        private Zoom zoom = new Zoom(1, 1);
        private int fitWidth = 1;
        /**
         * Stays 0 unless fitHeight is called.
         */
        private int fitHeight;
        private boolean autoBreaks = true;
        private boolean fitToPage;
        private boolean displayGridlines = true;
        private CellRangeAddress filterCellRange;

        public Builder zoom(Zoom zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder fitWidth(int fitWidth) {
            this.fitWidth = fitWidth;
            return this;
        }

        public Builder fitHeight(int fitHeight) {
            this.fitHeight = fitHeight;
            return this;
        }

        public Builder autoBreaks(boolean autoBreaks) {
            this.autoBreaks = autoBreaks;
            return this;
        }

        public Builder fitToPage(boolean fitToPage) {
            this.fitToPage = fitToPage;
            return this;
        }

        public Builder displayGridlines(boolean displayGridlines) {
            this.displayGridlines = displayGridlines;
            return this;
        }

        public Builder filterCellRange(CellRangeAddress filterCellRange) {
            this.filterCellRange = filterCellRange;
            return this;
        }

        /**
         * Each call makes a new object, so one builder can yield several settings that differ by
         * the calls made in between.
         */
        public SheetProperties build() {
            return new SheetProperties(this);
        }
    }
}
