/*
 * Constants only; the private constructor stops the class from being instantiated.
 */
package com.calvitra.report.excel.style;

import org.apache.poi.ss.usermodel.IndexedColors;

/** The palette indices of the colours the Excel reports use. */
public final class ExcelColor {

    public static final short black = IndexedColors.BLACK.getIndex();
    public static final short white = IndexedColors.WHITE.getIndex();
    public static final short red = IndexedColors.RED.getIndex();
    public static final short brown = IndexedColors.BROWN.getIndex();
    public static final short darkBlue = IndexedColors.DARK_BLUE.getIndex();
    /**
     * darkGray is the palette's 50 percent grey, not a darker grey.
     */
    public static final short darkGray = IndexedColors.GREY_50_PERCENT.getIndex();

    private ExcelColor() {
    }
}
