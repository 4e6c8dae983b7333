/*
 * Declares the calls a drawing makes on the selected sheet; ExcelWorkbookService hands its one
 * implementation to each modifySheet consumer. Each merge and each grouping is opened by a start
 * call and closed by the matching end call after the cursor has moved. The isRowMergingStarted,
 * isColumnMergingStarted, isRowGroupingStarted and isColumnGroupingStarted queries report whether
 * one is open. Several calls also take an IntUnaryOperator in place of a fixed number.
 */
package com.calvitra.report.excel.service.spreadsheet;

import com.calvitra.report.excel.model.components.Component;
import com.calvitra.report.excel.model.content.cell.CellContent;
import com.calvitra.report.excel.model.content.cell.CellStyle;
import com.calvitra.report.excel.model.spreadsheet.sheet.ExcelSheet;

import java.util.function.BiPredicate;
import java.util.function.IntUnaryOperator;

import org.apache.poi.ss.usermodel.Row;

/**
 * Drawing on the current sheet through a cursor (row, column): cells are written at the cursor,
 * rows are added below it, merges and groupings are started at the cursor and ended where it has
 * moved to, and components draw themselves through the same calls.
 */
public interface ExcelSheetInterface {

    void createNewRow();
    void createCell(CellContent cellContent, CellStyle cellStyle);
    Row getCurrentRow();
    int getCurrentColumn();
    void freezePane(int fromCol, int numberOfRow);
    void changePosition(int row, int column);
    void changeRow(int row);
    void changeRow(IntUnaryOperator computeRow);
    void changeColumn(int column);
    void changeColumn(IntUnaryOperator computeColumn);
    /**
     * Groupings opened here stay open until endRowGrouping or endColumnGrouping closes them, so
     * calls in between fall inside the group.
     */
    void startRowGrouping();
    void startColumnGrouping();
    /**
     * The end merge methods return a boolean and have overloads that take an IntUnaryOperator.
     */
    void startRowMerge();
    void startColumnMerge();
    void startRectangularMerge();
    void startRectangularMerge(int lastCol);
    boolean endRowMerge();
    boolean endRowMerge(IntUnaryOperator computeNumberOfColumn);
    boolean endColumnMerge();
    boolean endColumnMerge(IntUnaryOperator computeNumberOfColumn);
    boolean endRectangularMerge();
    boolean endRectangularMerge(IntUnaryOperator computeRow);
    boolean isRowMergingStarted();
    boolean isColumnMergingStarted();
    void endRowGrouping();
    void endColumnGrouping();
    void collapseColumnGrouping(int startGroupingIndex);
    void lastRowGrouping();
    void mergeCellsFromCurrentRow(int col, int col2);
    void mergeCellsFromCurrentRow(IntUnaryOperator merge);
    void modifyRowHeightFromDefault(IntUnaryOperator heightCompute);
    void modifyRowHeightFromDefault(BiPredicate<Integer, Integer> condition, IntUnaryOperator heightCompute);
    void modifyRowHeight(IntUnaryOperator heightCompute);
    void modifyColumnWidth(IntUnaryOperator widthCompute);
    void modifyColumnWidth(int width);
    void createNewRowWithHeight(IntUnaryOperator heightCompute);
    void displayComponent(Component component);
    boolean isRowGroupingStarted();
    boolean isColumnGroupingStarted();
    /**
     * ExcelWorkbookService calls initSheet for each sheet it creates and switchExcelSheet when it
     * selects a sheet by key; either way, later drawing goes to that sheet.
     */
    void initSheet(ExcelSheet excelSheet);
    void switchExcelSheet(ExcelSheet excelSheet);
    void changeColumnWidth(int width);
    void moveRight();
    void moveLeft();
}
