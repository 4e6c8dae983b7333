/*
 * Carries out drawing requests on one Excel sheet by keeping a cursor of current row and column
 * plus pending merge and grouping state, and hands the POI work to an ExcelSheetService. A cell
 * write first converts the model content and style into POI values through ExcelContentFormatter,
 * then picks one write call by content kind. Merges follow a start/end protocol: a start call
 * records where the merge begins in the sheet state, the cursor moves, and the matching end call
 * merges from the recorded start to the cursor and drops the record. Components are drawn by
 * handing them a visitor that calls back into this drawer.
 */
package com.calvitra.report.excel.service.spreadsheet;

import com.calvitra.report.excel.model.components.Component;
import com.calvitra.report.excel.model.components.ExcelComponentVisitor;
import com.calvitra.report.excel.model.content.cell.CellContent;
import com.calvitra.report.excel.model.content.cell.CellStyle;
import com.calvitra.report.excel.model.content.cell.impl.ComplexString;
import com.calvitra.report.excel.model.content.cell.impl.ComplexStyle;
import com.calvitra.report.excel.model.content.cell.impl.FormulaContent;
import com.calvitra.report.excel.model.content.cell.impl.NumberFormatStyle;
import com.calvitra.report.excel.model.content.cell.impl.SimpleDate;
import com.calvitra.report.excel.model.content.cell.impl.SimpleInteger;
import com.calvitra.report.excel.model.content.cell.impl.SimpleNumber;
import com.calvitra.report.excel.model.content.cell.impl.SimpleString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleStyle;
import com.calvitra.report.excel.model.spreadsheet.sheet.ExcelSheet;
import com.calvitra.report.excel.model.spreadsheet.sheet.ExcelSheetState;
import com.calvitra.report.excel.style.ExcelStyle;

import java.time.LocalDate;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.IntUnaryOperator;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ExcelSheetDrawer implements ExcelSheetInterface {

    /**
     * Holds the current sheet and its cursor; initSheet and switchExcelSheet change which sheet
     * every later call acts on.
     */
    private final ExcelSheetService excelSheetService;
    private final ExcelContentFormatter excelContentFormatter;

    public ExcelSheetDrawer(ExcelStyle excelStyle) {
        this.excelSheetService = new ExcelSheetService();
        this.excelContentFormatter = new ExcelContentFormatter(excelStyle);
    }

    @Override
    public void createNewRow() {
        excelSheetService.createNewRow();
    }

    @Override
    public void createCell(CellContent cellContent, CellStyle cellStyle) {

        // At most one of these value slots gets filled, chosen by the content's runtime type; a
        // content type not checked below leaves all of them null.
        XSSFRichTextString xssfRichTextString = null;
        XSSFRichTextString hyperLinkAddress = null;
        Integer number = null;
        Double decimal = null;
        LocalDate date = null;

        if (cellContent instanceof ComplexString complexString) {
            xssfRichTextString = excelContentFormatter.from(complexString);
            hyperLinkAddress = excelContentFormatter.getHyperLinkAddress(complexString);
        } else if (cellContent instanceof SimpleString simpleString) {
            xssfRichTextString = excelContentFormatter.from(simpleString);
        } else if (cellContent instanceof SimpleInteger simpleInteger) {
            number = excelContentFormatter.from(simpleInteger);
        } else if (cellContent instanceof SimpleNumber simpleNumber) {
            decimal = excelContentFormatter.from(simpleNumber);
        } else if (cellContent instanceof SimpleDate simpleDate) {
            date = excelContentFormatter.from(simpleDate);
        }

        // Stays null when the style is null or of another type, and the cell is then written with
        // a null style.
        XSSFCellStyle xssfCellStyle = null;

        if (cellStyle instanceof SimpleStyle simpleStyle) {
            xssfCellStyle = excelContentFormatter.getCellStyle(simpleStyle);
        } else if (cellStyle instanceof ComplexStyle complexStyle) {
            xssfCellStyle = excelContentFormatter.getCellStyle(complexStyle);
        } else if (cellStyle instanceof NumberFormatStyle numberFormatStyle) {
            xssfCellStyle = excelContentFormatter.getCellStyle(numberFormatStyle);
        }

        // Formula content is tested first and receives the zero-based POI row index plus one, e.g.
        // row index 4 passes 5.
        if (cellContent instanceof FormulaContent formula) {
            excelSheetService.createFormulaCell(formula, getCurrentRow().getRowNum() + 1, xssfCellStyle);
        } else if (hyperLinkAddress != null && xssfRichTextString != null) {
            excelSheetService.createCell(xssfRichTextString, hyperLinkAddress, xssfCellStyle);
        } else if (xssfRichTextString != null) {
            excelSheetService.createCell(xssfRichTextString, null, xssfCellStyle);
        } else if (number != null) {
            excelSheetService.createCell(number, null, xssfCellStyle);
        } else if (decimal != null) {
            excelSheetService.createCell(decimal, null, xssfCellStyle);
        } else if (date != null) {
            excelSheetService.createCell(date, null, xssfCellStyle);
        }
    }

    @Override
    public Row getCurrentRow() {
        return excelSheetService.getCurrentRow();
    }

    @Override
    public int getCurrentColumn() {
        return excelSheetService.getExcelSheet().getPosition().getColumn();
    }

    @Override
    public void freezePane(int fromCol, int numberOfRow) {
        excelSheetService.freezePane(fromCol, numberOfRow);
    }

    @Override
    public void changePosition(int row, int column) {
        excelSheetService.changePosition(row, column);
    }

    @Override
    public void changeRow(int row) {
        excelSheetService.changeRow(row);
    }

    @Override
    public void changeRow(IntUnaryOperator computeRow) {
        excelSheetService.changeRow(computeRow);
    }

    @Override
    public void changeColumn(int column) {
        excelSheetService.changeColumn(column);
    }

    @Override
    public void changeColumn(IntUnaryOperator computeColumn) {
        excelSheetService.changeColumn(computeColumn);
    }

    @Override
    public void startRowGrouping() {
        excelSheetService.startRowGrouping();
    }

    @Override
    public void startColumnGrouping() {
        excelSheetService.startColumnGrouping();
    }

    @Override
    public void startRowMerge() {
        excelSheetService.getExcelSheet().getExcelSheetState().startRowMerge();
    }

    @Override
    public void startColumnMerge() {
        excelSheetService.getExcelSheet().getExcelSheetState().startColumnMerge();
    }

    @Override
    public void startRectangularMerge() {
        excelSheetService.getExcelSheet().getExcelSheetState().startRectangularMerge();
    }

    @Override
    public void startRectangularMerge(int lastCol) {
        excelSheetService.getExcelSheet().getExcelSheetState().startRectangularMerge(lastCol);
    }

    /**
     * The row merge map is keyed by row index and holds the start column, so the merge runs on the
     * current row from that column to the current column, e.g. start 2 with the cursor at column 6
     * merges columns 2 to 6. The entry is removed afterwards, so a second call on the same row
     * returns false.
     */
    @Override
    public boolean endRowMerge() {
        if (isRowMergingStarted()) {
            excelSheetService.mergeCellsFromCurrentRow(
                    excelSheetService.getExcelSheet().getExcelSheetState().getRowMergeStart().get(getCurrentRow().getRowNum()),
                    getCurrentColumn()
            );
            excelSheetService.getExcelSheet().getExcelSheetState().getRowMergeStart().remove(getCurrentRow().getRowNum());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as endRowMerge, but the last column is the operator applied to the current column, e.g.
     * c -> c + 2 at column 5 ends at column 7.
     */
    @Override
    public boolean endRowMerge(IntUnaryOperator computeNumberOfColumn) {
        if (isRowMergingStarted()) {
            excelSheetService.mergeCellsFromCurrentRow(
                    excelSheetService.getExcelSheet().getExcelSheetState().getRowMergeStart().get(getCurrentRow().getRowNum()),
                    computeNumberOfColumn.applyAsInt(getCurrentColumn())
            );
            excelSheetService.getExcelSheet().getExcelSheetState().getRowMergeStart().remove(getCurrentRow().getRowNum());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The column merge map is keyed by column index and holds the start row; the merge spans that
     * row to the current row in the current column, and removing the entry lets the column start a
     * new merge.
     */
    @Override
    public boolean endColumnMerge() {
        if (isColumnMergingStarted()) {
            excelSheetService.mergeCellsFromCurrentColumn(
                    excelSheetService.getExcelSheet().getExcelSheetState().getColumnMergeStart().get(getCurrentColumn()),
                    getCurrentRow().getRowNum()
            );
            excelSheetService.getExcelSheet().getExcelSheetState().getColumnMergeStart().remove(getCurrentColumn());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The operator receives the current row index and returns the last row of the merge.
     */
    @Override
    public boolean endColumnMerge(IntUnaryOperator computeNumberOfColumn) {
        if (isColumnMergingStarted()) {
            excelSheetService.mergeCellsFromCurrentColumn(
                    excelSheetService.getExcelSheet().getExcelSheetState().getColumnMergeStart().get(getCurrentColumn()),
                    computeNumberOfColumn.applyAsInt(getCurrentRow().getRowNum())
            );
            excelSheetService.getExcelSheet().getExcelSheetState().getColumnMergeStart().remove(getCurrentColumn());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes the first pending rectangle the cursor lies strictly below and right of, spanning its
     * recorded first row and column to the current row and column, then removes it from the
     * pending list; returns false when none matches.
     */
    @Override
    public boolean endRectangularMerge() {
        Optional<ExcelSheetState.RectangularMerge> rectangularMerge = getRectangularMerge();
        if (!rectangularMerge.isPresent()) {
            return false;
        } else {
            rectangularMerge
                    .ifPresent(merge -> {
                        excelSheetService.mergeCells(merge.getFirstRow(), getCurrentRow().getRowNum(), merge.getFirstCol(), getCurrentColumn());
                        excelSheetService.getExcelSheet().getExcelSheetState().getRectangularMerge().remove(merge);
                    });
            return true;
        }
    }

    /**
     * The last row is computed from the current row index, while the last column stays the current
     * column.
     */
    @Override
    public boolean endRectangularMerge(IntUnaryOperator computeRow) {
        Optional<ExcelSheetState.RectangularMerge> rectangularMerge = getRectangularMerge();
        if (!rectangularMerge.isPresent()) {
            return false;
        } else {
            rectangularMerge
                    .ifPresent(merge -> {
                        excelSheetService.mergeCells(merge.getFirstRow(), computeRow.applyAsInt(getCurrentRow().getRowNum()), merge.getFirstCol(), getCurrentColumn());
                        excelSheetService.getExcelSheet().getExcelSheetState().getRectangularMerge().remove(merge);
                    });
            return true;
        }
    }

    /**
     * True only when a row merge was started on the current row, so moving to another row makes
     * this false even while a merge is pending elsewhere.
     */
    @Override
    public boolean isRowMergingStarted() {
        return excelSheetService.getExcelSheet().getExcelSheetState().getRowMergeStart().containsKey(getCurrentRow().getRowNum());
    }

    @Override
    public boolean isColumnMergingStarted() {
        return excelSheetService.getExcelSheet().getExcelSheetState().getColumnMergeStart().containsKey(getCurrentColumn());
    }

    @Override
    public void endRowGrouping() {
        excelSheetService.endRowGrouping();
    }

    @Override
    public void endColumnGrouping() {
        excelSheetService.endColumnGrouping();
    }

    @Override
    public void collapseColumnGrouping(int startGroupingIndex) {
        excelSheetService.collapseColumnGrouping(startGroupingIndex);
    }

    @Override
    public void lastRowGrouping() {
        excelSheetService.lastRowGrouping();
    }

    @Override
    public void mergeCellsFromCurrentRow(int col, int col2) {
        excelSheetService.mergeCellsFromCurrentRow(col, col2);
    }

    /**
     * Merges on the current row from the current column to the column the operator returns for it.
     */
    @Override
    public void mergeCellsFromCurrentRow(IntUnaryOperator merge) {
        excelSheetService.mergeCellsFromCurrentRow(getCurrentColumn(), merge.applyAsInt(getCurrentColumn()));
    }

    /**
     * Row heights are POI shorts in twentieths of a point; the computed int is cast to short, so a
     * result above 32767 wraps.
     */
    @Override
    public void modifyRowHeightFromDefault(IntUnaryOperator heightCompute) {
        getCurrentRow().setHeight((short) heightCompute.applyAsInt(excelSheetService.getExcelSheet().getSheet().getDefaultRowHeight()));
    }

    /**
     * The predicate gets the current height and the proposed height in that order, and the row
     * changes only when it returns true, e.g. (cur, next) -> next > cur only ever grows a row.
     */
    @Override
    public void modifyRowHeightFromDefault(BiPredicate<Integer, Integer> condition, IntUnaryOperator heightCompute) {
        int newHeight = heightCompute.applyAsInt(excelSheetService.getExcelSheet().getSheet().getDefaultRowHeight());
        if (condition.test((int) getCurrentRow().getHeight(), newHeight)) {
            getCurrentRow().setHeight((short) newHeight);
        }
    }

    @Override
    public void modifyRowHeight(IntUnaryOperator heightCompute) {
        getCurrentRow().setHeight((short) heightCompute.applyAsInt(getCurrentRow().getHeight()));
    }

    /**
     * The operator gets the current width of the cursor's column and returns the new one, both in
     * POI units of 1/256 of a character.
     */
    @Override
    public void modifyColumnWidth(IntUnaryOperator widthCompute) {
        excelSheetService.getExcelSheet().getSheet().setColumnWidth(
                getCurrentColumn(),
                widthCompute.applyAsInt(excelSheetService.getExcelSheet().getSheet().getColumnWidth(getCurrentColumn()))
        );
    }

    /**
     * Width is given in characters and scaled by 256 into POI units, e.g. 20 becomes 5120;
     * changeColumnWidth does the same.
     */
    @Override
    public void modifyColumnWidth(int width) {
        excelSheetService.getExcelSheet().getSheet().setColumnWidth(
                getCurrentColumn(),
                256 * width
        );
    }

    @Override
    public void createNewRowWithHeight(IntUnaryOperator heightCompute) {
        excelSheetService.createNewRowWithHeight(heightCompute);
    }

    /**
     * The visitor wraps this drawer, so the component's drawing calls come back through this
     * object and act on its current sheet and cursor.
     */
    @Override
    public void displayComponent(Component component) {
        component.display(new ExcelComponentVisitor(this));
    }

    /**
     * The sheet state uses -1 to mark that no row grouping is open.
     */
    @Override
    public boolean isRowGroupingStarted() {
        return excelSheetService.getExcelSheet().getExcelSheetState().getRowGroupingStart() != -1;
    }

    @Override
    public boolean isColumnGroupingStarted() {
        return excelSheetService.getExcelSheet().getExcelSheetState().getColumnGroupingStart() != -1;
    }

    @Override
    public void initSheet(ExcelSheet excelSheet) {
        excelSheetService.initSheet(excelSheet);
    }

    @Override
    public void switchExcelSheet(ExcelSheet excelSheet) {
        excelSheetService.setExcelSheet(excelSheet);
    }

    @Override
    public void changeColumnWidth(int width) {
        excelSheetService.getExcelSheet().getSheet().setColumnWidth(getCurrentColumn(),
                width * 256
        );
    }

    @Override
    public void moveRight() {
        excelSheetService.getExcelSheet().getExcelSheetState().getPosition().incrementColumn();
    }

    @Override
    public void moveLeft() {
        excelSheetService.getExcelSheet().getExcelSheetState().getPosition().decrementColumn();
    }

    /**
     * Pending rectangles are checked in list order and the first match wins, so when several fit
     * the cursor, the one earliest in the list is closed.
     */
    public Optional<ExcelSheetState.RectangularMerge> getRectangularMerge() {

        return excelSheetService.getExcelSheet().getExcelSheetState().getRectangularMerge()
                .stream()
                .filter(this::checkIfRectangularMergeExists)
                .findFirst();
    }

    /**
     * The cursor must be strictly past the first row and first column, so a rectangle never closes
     * on its own starting row or column; e.g. one started at row 2, column 1 matches at row 4,
     * column 3 but not at row 2. When the last column was given at start, the cursor must also sit
     * exactly on it.
     */
    private boolean checkIfRectangularMergeExists(ExcelSheetState.RectangularMerge rectangularMerge) {
        return rectangularMerge.getFirstCol() < getCurrentColumn() && rectangularMerge.getFirstRow() < getCurrentRow().getRowNum() &&
                (!rectangularMerge.isLastColumnKnown() || rectangularMerge.getLastCol() == getCurrentColumn());
    }
}
