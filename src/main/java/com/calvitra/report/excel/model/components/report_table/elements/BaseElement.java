/*
 * Abstract report table row: holds the context it shares with other rows, and each subclass draws
 * itself through a display visitor.
 */
package com.calvitra.report.excel.model.components.report_table.elements;

import com.calvitra.report.excel.displayable.DisplayVisitor;

import lombok.Getter;
import lombok.Setter;

/** One row of a report table. */
@Getter
@Setter
public abstract class BaseElement {

    private BaseElementContext baseElementContext;

    public abstract void display(DisplayVisitor drawable);
}
