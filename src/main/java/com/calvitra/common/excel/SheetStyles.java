/*
 * The cell styles of a tabular export, created once per workbook (a workbook allows only a
 * limited number of styles): bold headings, wrapped text and dates.
 */
package com.calvitra.common.excel;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Each of the four styles is built once in the constructor, and every getter returns that same
 * instance. A style belongs to the workbook that created it, so an instance should only style
 * cells of that workbook.
 */
public class SheetStyles {

    /**
     * These are Excel number-format patterns, not Java date patterns: Excel reads mm in the date
     * part as the month, and mm right after hh as minutes.
     */
    static final String DATE_FORMAT = "yyyy-mm-dd";
    static final String DATE_TIME_FORMAT = "yyyy-mm-dd hh:mm";

    private final CellStyle bold;
    private final CellStyle wrapped;
    private final CellStyle date;
    private final CellStyle dateTime;

    public SheetStyles(Workbook workbook) {
        Font boldFont = workbook.createFont();
        boldFont.setBold(true);
        bold = workbook.createCellStyle();
        bold.setFont(boldFont);

        wrapped = workbook.createCellStyle();
        wrapped.setWrapText(true);

        date = workbook.createCellStyle();
        // getFormat returns the workbook's index for the pattern and adds the pattern to the
        // workbook's format table when it is not there yet.
        date.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(DATE_FORMAT));

        dateTime = workbook.createCellStyle();
        dateTime.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(DATE_TIME_FORMAT));
    }

    public CellStyle bold() {
        return bold;
    }

    public CellStyle wrapped() {
        return wrapped;
    }

    public CellStyle date() {
        return date;
    }

    public CellStyle dateTime() {
        return dateTime;
    }
}
