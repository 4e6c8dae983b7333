/*
 * Writes one value into a cell with the cell type that suits it: numbers and booleans as such,
 * dates and times as Excel dates, everything else as text (cut to Excel's 32,767-character cell
 * limit). A null value leaves the cell blank. When no style is given, dates get the date style.
 */
package com.calvitra.common.excel;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;

public final class SheetCells {

    private static final int MAX_TEXT_LENGTH = SpreadsheetVersion.EXCEL2007.getMaxTextLength();

    private SheetCells() {
    }

    public static void write(Cell cell, Object value, CellStyle style, SheetStyles styles) {
        CellStyle applied = style;
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number number) {
            cell.setCellValue(number.doubleValue());
        } else if (value instanceof Boolean bool) {
            cell.setCellValue(bool);
        } else if (value instanceof LocalDate localDate) {
            cell.setCellValue(localDate);
            applied = style != null ? style : styles.date();
        } else if (value instanceof LocalDateTime localDateTime) {
            cell.setCellValue(localDateTime);
            applied = style != null ? style : styles.dateTime();
        } else if (value instanceof OffsetDateTime offsetDateTime) {
            cell.setCellValue(offsetDateTime.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
            applied = style != null ? style : styles.dateTime();
        } else if (value instanceof ZonedDateTime zonedDateTime) {
            cell.setCellValue(zonedDateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
            applied = style != null ? style : styles.dateTime();
        } else if (value instanceof Instant instant) {
            cell.setCellValue(LocalDateTime.ofInstant(instant, ZoneId.systemDefault()));
            applied = style != null ? style : styles.dateTime();
        } else if (value instanceof Date date) {
            cell.setCellValue(date);
            applied = style != null ? style : styles.dateTime();
        } else {
            String text = value.toString();
            cell.setCellValue(text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text);
        }
        if (applied != null) {
            cell.setCellStyle(applied);
        }
    }
}
