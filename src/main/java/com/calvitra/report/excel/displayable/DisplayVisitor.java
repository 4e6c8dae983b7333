package com.calvitra.report.excel.displayable;

import com.calvitra.report.excel.model.components.report_table.elements.inline.SimpleInlineElement;
import com.calvitra.report.excel.model.components.report_table.elements.table.TableRowElement;

/** Draws the elements of a report table, each as one row. */
public interface DisplayVisitor {

    void displaySimpleInlineElement(SimpleInlineElement element);

    void displayTableRowElement(TableRowElement element);
}
