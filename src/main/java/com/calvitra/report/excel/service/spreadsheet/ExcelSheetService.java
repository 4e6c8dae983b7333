/*
 * Writes rows, cells, merges, groupings and sheet settings into one POI sheet through a cursor
 * kept in the ExcelSheet's position. initSheet must run first, because it applies the sheet
 * properties and creates the row at the start position. createNewRow moves the cursor down one row
 * and resets its column to 0. Each cell writer fills the cursor column without moving it, so
 * callers step between columns with changeColumn. A grouping start call and its matching end call
 * pass their indexes through the sheet's state.
 */
package com.calvitra.report.excel.service.spreadsheet;

import com.calvitra.report.excel.model.content.cell.impl.FormulaContent;
import com.calvitra.report.excel.model.spreadsheet.sheet.ExcelSheet;

import java.time.LocalDate;
import java.util.function.IntUnaryOperator;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelSheetService {

    private ExcelSheet excelSheet;

    public ExcelSheet getExcelSheet() {
        return excelSheet;
    }

    public void setExcelSheet(ExcelSheet excelSheet) {
        this.excelSheet = excelSheet;
    }

    /**
     * Incrementing before creating keeps the cursor on the newest row: with the cursor at row 4,
     * column 6, the new row is 5 and the next cell goes to column 0.
     */
    private Row createRow() {
        excelSheet.getPosition().incrementRow();
        excelSheet.getPosition().setColumn(0);
        return excelSheet.getSheet().createRow(excelSheet.getPosition().getRow());
    }

    /**
     * Needs a row at the cursor index, made by createRow or initSheet, because POI's getRow gives
     * null for a row that was never created.
     */
    private Cell createCell() {
        return getCurrentRow().createCell(excelSheet.getPosition().getColumn());
    }

    private Hyperlink createHyperLink(HyperlinkType hyperlinkType) {
        return excelSheet.getSheet().getWorkbook().getCreationHelper().createHyperlink(hyperlinkType);
    }

    public void createNewRow() {
        createRow();
    }

    /**
     * The operator receives the default row height in twentieths of a point, e.g. h -> h * 2 turns
     * 300 into 600; the cast to short wraps results above 32767.
     */
    public void createNewRowWithHeight(IntUnaryOperator heightCompute) {
        Row row = createRow();
        row.setHeight((short) heightCompute.applyAsInt(excelSheet.getSheet().getDefaultRowHeight()));
    }

    private void applyCellStyle(Cell cell, CellStyle style) {
        if (style != null) {
            cell.setCellStyle(style);
        }
    }

    /**
     * A null formula leaves a plain value cell. The value set next is the cached number only in
     * state NUMBER, otherwise an empty string; on a formula cell POI stores that value as the
     * formula's cached result.
     */
    public void createFormulaCell(FormulaContent content, int excelRowNumber, CellStyle style) {
        Cell cell = createCell();
        String formula = content.formulaForRow(excelRowNumber);

        if (formula != null) {
            cell.setCellFormula(formula);
        }

        if (content.getCachedState() == FormulaContent.CachedState.NUMBER) {
            cell.setCellValue(content.getCachedNumber().doubleValue());

        } else {

            cell.setCellValue("");
        }
        applyCellStyle(cell, style);
    }

    /**
     * The DOCUMENT link branch needs both value and address to be RichTextString, which is why it
     * is checked before the plain RichTextString branch. A String value gets no link, whatever the
     * address is. A null value or an unlisted type such as Long yields an empty cell that still
     * gets the style.
     */
    public <T> void createCell(T value, T hyperLinkAddress, CellStyle style) {

        Cell cell;

        if (hyperLinkAddress instanceof RichTextString && value instanceof RichTextString) {
            cell = createCell((RichTextString) value, (RichTextString) hyperLinkAddress, HyperlinkType.DOCUMENT);
        }
        else if (value instanceof String string) {
            cell = createCell(string);
        }
        else if (value instanceof RichTextString richtextstring) {
            cell = createCell(richtextstring);
        }
        else if (value instanceof Integer integer) {
            cell = createCell(integer);
        }
        else if (value instanceof Double decimal) {
            cell = createCell(decimal);
        }
        else if (value instanceof LocalDate date) {
            cell = createCell(date);
        }
        else {
            cell = createCell();
        }
        applyCellStyle(cell, style);
    }

    private Cell createCell(RichTextString value) {
        Cell c = createCell();
        c.setCellValue(value);
        return c;
    }

    /**
     * The link target is the address's plain text, and the rich value is what the cell shows.
     */
    private Cell createCell(RichTextString value, RichTextString linkAddress, HyperlinkType hyperlinkType) {
        Cell c = createCell();
        Hyperlink detailLink = createHyperLink(hyperlinkType);
        detailLink.setAddress(linkAddress.getString());
        c.setHyperlink(detailLink);
        c.setCellValue(value);
        return c;
    }

    private Cell createCell(Integer value) {
        Cell c = createCell();
        c.setCellValue(value);
        return c;
    }

    private Cell createCell(Double value) {
        Cell c = createCell();
        c.setCellValue(value);
        return c;
    }

    private Cell createCell(LocalDate value) {
        Cell c = createCell();
        c.setCellValue(value);
        return c;
    }

    private Cell createCell(String value) {
        Cell c = createCell();
        c.setCellValue(value);
        return c;
    }

    /**
     * Ignores the cursor and does not move it; the style is applied before the value.
     */
    public Cell createCell(Row r, int index, int value, CellStyle style) {
        Cell c = r.createCell(index);
        applyCellStyle(c, style);
        c.setCellValue(value);
        return c;
    }

    public void startRowGrouping() {
        excelSheet.getExcelSheetState().setRowGroupingStart(getCurrentRow().getRowNum());
    }

    public void startColumnGrouping() {
        excelSheet.getExcelSheetState().setColumnGroupingStart(getCurrentCell().getColumnIndex());
    }

    /**
     * Hides every column from startGroupingIndex through the end saved by the last
     * endColumnGrouping, inclusive. For example, start 3 with a saved end of 6 hides columns 3 to
     * 6, so this call must follow endColumnGrouping.
     */
    public void collapseColumnGrouping(int startGroupingIndex) {

        excelSheet.getSheet().setColumnGroupCollapsed(startGroupingIndex, true);
        int end = excelSheet.getExcelSheetState().getColumnGroupingEnd();
        for (int col = startGroupingIndex; col <= end; col++) {
            excelSheet.getSheet().setColumnHidden(col, true);
        }
    }

    /**
     * Groups rows from the stored start to the row above the cursor, e.g. start 5 with the cursor
     * on row 9 groups rows 5 to 8, then sets the start to -1. A stored start of 0 skips the
     * grouping. lastRowGrouping differs only in that it includes the cursor row.
     */
    public void endRowGrouping() {
        if (excelSheet.getExcelSheetState().getRowGroupingStart() != 0) {
            excelSheet.getSheet().groupRow(excelSheet.getExcelSheetState().getRowGroupingStart(), getCurrentRow().getRowNum() - 1);
            excelSheet.getExcelSheetState().setRowGroupingStart(-1);
        }
    }

    /**
     * Groups up to the column before the cursor, e.g. start 2 with the cursor at column 7 groups
     * columns 2 to 6. It saves 6 as the end for collapseColumnGrouping. Reading the cursor cell
     * creates that cell if it is missing.
     */
    public void endColumnGrouping() {
        if (excelSheet.getExcelSheetState().getColumnGroupingStart() != 0) {
            int endCol = getCurrentCell().getColumnIndex() - 1;
            excelSheet.getSheet().groupColumn(excelSheet.getExcelSheetState().getColumnGroupingStart(), endCol);
            excelSheet.getExcelSheetState().setColumnGroupingEnd(endCol);
            excelSheet.getExcelSheetState().setColumnGroupingStart(-1);
        }
    }

    public void lastRowGrouping() {
        if (excelSheet.getExcelSheetState().getRowGroupingStart() != 0) {
            excelSheet.getSheet().groupRow(excelSheet.getExcelSheetState().getRowGroupingStart(), getCurrentRow().getRowNum());
            excelSheet.getExcelSheetState().setRowGroupingStart(-1);
        }
    }

    public void mergeCells(int firstRow, int lastRow, int firstCol, int lastCol) {
        excelSheet.getSheet().addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
    }

    /**
     * Skips single-column or reversed ranges, which would span fewer than two cells.
     */
    public void mergeCellsFromCurrentRow(int firstCol, int lastCol) {
        if (lastCol <= firstCol) {
            return;
        }
        excelSheet.getSheet().addMergedRegion(new CellRangeAddress(getCurrentRow().getRowNum(), getCurrentRow().getRowNum(), firstCol, lastCol));
    }

    /**
     * POI takes the split column before the row, so (1, 2) freezes one column and two rows.
     */
    public void freezePane(int col, int row) {
        excelSheet.getSheet().createFreezePane(col, row);
    }

    public void mergeCellsFromCurrentColumn(int firstRow, int lastRow) {
        excelSheet.getSheet().addMergedRegion(new CellRangeAddress(firstRow, lastRow, getCurrentCell().getColumnIndex(), getCurrentCell().getColumnIndex()));
    }

    public void changePosition(int row, int column) {
        excelSheet.getPosition().setRow(row);
        excelSheet.getPosition().setColumn(column);
    }

    public void changeRow(int row) {
        excelSheet.getPosition().setRow(row);
    }

    public void changeRow(IntUnaryOperator computeRow) {
        excelSheet.getPosition().setRow(computeRow.applyAsInt(excelSheet.getPosition().getRow()));
    }

    public void changeColumn(int column) {
        excelSheet.getPosition().setColumn(column);
    }

    public void changeColumn(IntUnaryOperator computeColumn) {
        excelSheet.getPosition().setColumn(computeColumn.applyAsInt(excelSheet.getPosition().getColumn()));
    }

    /**
     * Returns null when no row exists at the cursor index, and callers that then read its cells
     * throw NullPointerException.
     */
    public Row getCurrentRow() {
        return excelSheet.getSheet().getRow(excelSheet.getPosition().getRow());
    }

    public Cell getCurrentCell() {
        Cell cell = getCurrentRow().getCell(excelSheet.getPosition().getColumn());
        if (cell == null) {
            cell = createCell();
        }
        return cell;
    }

    /**
     * Zoom is getNumerator() * 100 / getDenominator() in integer arithmetic, e.g. 3 and 4 give 75, and a getDenominator() of
     * 0 throws ArithmeticException. The closing createRow gives cell writers a row at the start
     * position before any createNewRow runs.
     */
    public void initSheet(ExcelSheet excelSheet) {
        this.excelSheet = excelSheet;

        excelSheet.getSheet().setZoom((excelSheet.getExcelSheetParameters().getSheetProperties().getZoom().getNumerator() * 100) / excelSheet.getExcelSheetParameters().getSheetProperties().getZoom().getDenominator());
        excelSheet.getSheet().getPrintSetup().setFitWidth((short) excelSheet.getExcelSheetParameters().getSheetProperties().getFitWidth());
        excelSheet.getSheet().getPrintSetup().setFitHeight((short) excelSheet.getExcelSheetParameters().getSheetProperties().getFitHeight());
        excelSheet.getSheet().setAutobreaks(excelSheet.getExcelSheetParameters().getSheetProperties().isAutoBreaks());
        excelSheet.getSheet().setFitToPage(excelSheet.getExcelSheetParameters().getSheetProperties().isFitToPage());
        excelSheet.getSheet().setDisplayGridlines(excelSheet.getExcelSheetParameters().getSheetProperties().isDisplayGridlines());
        if (excelSheet.getExcelSheetParameters().getSheetProperties().getFilterCellRange() != null) {
            excelSheet.getSheet().setAutoFilter(excelSheet.getExcelSheetParameters().getSheetProperties().getFilterCellRange());
        }

        this.excelSheet.getSheet().createRow(excelSheet.getPosition().getRow());
    }
}
