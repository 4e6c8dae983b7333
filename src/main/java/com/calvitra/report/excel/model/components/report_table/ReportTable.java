/*
 * Holds a sheet table's columns, its elements in the order they were added, and its header
 * formattings, and passes itself to the visitor to be drawn. The column list is copied when the
 * table is built, so later changes to the caller's list do not reach it. Elements and formattings
 * are appended and are drawn in that same order.
 */
package com.calvitra.report.excel.model.components.report_table;

import com.calvitra.report.excel.model.components.Component;
import com.calvitra.report.excel.model.components.ExcelComponentVisitor;
import com.calvitra.report.excel.model.components.report_table.column.Column;
import com.calvitra.report.excel.model.components.report_table.elements.BaseElement;
import com.calvitra.report.excel.service.spreadsheet.ExcelSheetInterface;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/** A table of a sheet: a header row of its columns, then one row per element. */
@Getter
public class ReportTable implements Component {

    /** Extra formatting of the header row, applied with the cursor on it. */
    @FunctionalInterface
    public interface HeaderFormatting {
        void apply(List<Column> columns, ExcelSheetInterface sheet);
    }

    private final List<Column> columns;
    private final List<BaseElement> elements = new ArrayList<>();
    private final List<HeaderFormatting> headerFormattings = new ArrayList<>();

    public ReportTable(List<Column> columns) {
        this.columns = new ArrayList<>(columns);
    }

    public void addElements(List<BaseElement> elements) {
        // A null list is ignored rather than rejected, and the elements of a non-null list are
        // added after any earlier ones.
        if (elements != null) {
            this.elements.addAll(elements);
        }
    }

    public void addHeaderFormatting(HeaderFormatting headerFormatting) {
        headerFormattings.add(headerFormatting);
    }

    @Override
    public void display(ExcelComponentVisitor visitor) {
        visitor.displayReportTable(this);
    }
}
