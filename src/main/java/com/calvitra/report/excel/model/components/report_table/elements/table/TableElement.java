package com.calvitra.report.excel.model.components.report_table.elements.table;

import com.calvitra.report.excel.model.components.report_table.elements.BaseElementContext;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A table of the document, whose rows share its element context. */
@Getter
@AllArgsConstructor
public class TableElement {

    private final BaseElementContext baseElementContext;
}
