/*
 * Writes report tables onto the drawer's current sheet as rows of cells. displayReportTable stores
 * the table's columns in a field, and the two element callbacks read that field. The method then
 * displays each element with this visitor on a fresh row. Both callbacks write one cell per column
 * and then merge the columns tagged Multiple. A plain paragraph merges them as a single block,
 * while a table row merges them following the horizontal spans of its cells.
 */
package com.calvitra.report.excel.model.components;

import com.calvitra.report.excel.displayable.DisplayVisitor;
import com.calvitra.report.excel.model.components.report_table.ReportTable;
import com.calvitra.report.excel.model.components.report_table.column.Column;
import com.calvitra.report.excel.model.components.report_table.column.ColumnUtils;
import com.calvitra.report.excel.model.components.report_table.elements.BaseElement;
import com.calvitra.report.excel.model.components.report_table.elements.inline.InlineElement;
import com.calvitra.report.excel.model.components.report_table.elements.inline.SimpleInlineElement;
import com.calvitra.report.excel.model.components.report_table.elements.table.SimpleTableCellElement;
import com.calvitra.report.excel.model.components.report_table.elements.table.TableRowElement;
import com.calvitra.report.excel.model.content.cell.CellContent;
import com.calvitra.report.excel.model.content.cell.impl.SimpleString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleStyle;
import com.calvitra.report.excel.service.spreadsheet.ExcelSheetDrawer;
import com.calvitra.report.excel.style.ExcelStylesEnum;

import java.util.List;

/**
 * Draws components on the drawer's current sheet. A report table starts on a new row with its
 * header, then gives each element a row: every column's content in its own cell, the content
 * columns of a plain paragraph merged into one, and those of a document table row merged as its
 * cells span.
 */
public class ExcelComponentVisitor implements DisplayVisitor {

    private final ExcelSheetDrawer drawer;
    /**
     * Holds the columns of the table being drawn. The list is empty until displayReportTable sets
     * it, so a callback that runs before then writes and merges nothing.
     */
    private List<Column> columns = List.of();

    public ExcelComponentVisitor(ExcelSheetDrawer drawer) {
        this.drawer = drawer;
    }

    public void displayReportTable(ReportTable table) {
        columns = table.getColumns();
        // The header goes on a new row, so a table never overwrites the row the drawer was already
        // on.
        drawer.createNewRow();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            drawer.changeColumn(i);
            CellContent header = column.getColumnHeader().getHeader();
            // A missing header becomes an empty string, so every column still gets a styled header
            // cell.
            drawer.createCell(header == null ? new SimpleString("") : header,
                    new SimpleStyle(column.getColumnHeader().getHeaderCellStyle()));
            drawer.modifyColumnWidth(column.getColumnHeader().getWidth());
            int height = column.getColumnHeader().getHeight();
            // Only a positive height touches the row. The predicate accepts a new height only when
            // it is larger than the current one, so the tallest header among the columns wins. The
            // value passed is the header height times 20.
            if (height > 0) {
                drawer.modifyRowHeightFromDefault((current, wanted) -> wanted > current, h -> height * 20);
            }
        }
        // Header formattings run while the cursor is still on the header row, before any element
        // row is created.
        table.getHeaderFormattings().forEach(formatting -> formatting.apply(columns, drawer));
        for (BaseElement element : table.getElements()) {
            drawer.createNewRow();
            element.display(this);
        }
        // The column is reset to 0 so whatever is drawn next starts at the left edge.
        drawer.changeColumn(0);
    }

    @Override
    public void displaySimpleInlineElement(SimpleInlineElement element) {
        // An element that carries an export setting is drawn as a bold name and a plain value in
        // the first two columns. The table columns are skipped for it, and nothing is merged.
        if (element.getExportSettingInfo() != null) {
            drawer.changeColumn(0);
            drawer.createCell(new SimpleString(element.getExportSettingInfo().getName()), new SimpleStyle(ExcelStylesEnum.Cell.BOLD_STYLE));
            drawer.changeColumn(1);
            drawer.createCell(new SimpleString(element.getExportSettingInfo().getValue()), new SimpleStyle(ExcelStylesEnum.Cell.DEFAULT_CELL));
            return;
        }
        writeCells(element);
        int first = -1;
        int last = -1;
        // Finds the first and last Multiple columns. For example, tags on columns 3 to 5 give
        // first 3 and last 5, and the whole block is merged so that a plain paragraph spans it.
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).containsTags(ColumnUtils.MULTIPLE_TAG)) {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        if (first >= 0) {
            drawer.mergeCellsFromCurrentRow(first, last);
        }
    }

    @Override
    public void displayTableRowElement(TableRowElement element) {
        writeCells(element);
        int first = -1;
        int count = 0;
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).containsTags(ColumnUtils.MULTIPLE_TAG)) {
                first = first < 0 ? i : first;
                count++;
            }
        }
        if (first < 0) {
            return;
        }
        int column = first;
        List<SimpleTableCellElement> cells = element.getSimpleTableCellElements();
        // Walks the row's cells from left to right, and each cell takes hMerge columns, at least
        // 1. The walk stops once the Multiple block is used up, and the last cell is stretched to
        // the end of the block. For example, with first 2, count 4, and cells whose hMerge is 2
        // and 1, it merges 2..3 and then 4..5.
        for (int c = 0; c < cells.size() && column < first + count; c++) {
            int span = Math.max(1, cells.get(c).getHMerge());
            int end = c == cells.size() - 1 ? first + count - 1 : Math.min(column + span - 1, first + count - 1);
            drawer.mergeCellsFromCurrentRow(column, end);
            column += span;
        }
    }

    /**
     * For each column, moves the drawer to that column index and writes the column's content with
     * the style that content gives.
     */
    private void writeCells(InlineElement element) {
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            drawer.changeColumn(i);
            CellContent content = column.contentOf(element);
            drawer.createCell(content, column.styleOf(element, content));
        }
    }
}
