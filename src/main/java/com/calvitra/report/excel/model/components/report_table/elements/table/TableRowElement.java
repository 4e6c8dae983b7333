/*
 * Models one table row as an inline element. It holds the row's cells, each pointed back at this
 * row, the owning table, and how many source paragraphs the row covers. The element context and
 * every formatting query (header highlight, wrapping) are read through the owning table. Display
 * goes to the visitor's row method.
 */
package com.calvitra.report.excel.model.components.report_table.elements.table;

import com.calvitra.report.excel.displayable.DisplayVisitor;
import com.calvitra.report.excel.model.components.report_table.elements.BaseElementContext;
import com.calvitra.report.excel.model.components.report_table.elements.inline.InlineElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TableRowElement extends InlineElement {

	/**
	 * Marking a row as first only highlights it when the formatting context also turns on header
	 * colouring.
	 */
	private boolean isFirstRow;
	private TableElement tableElement;
	private List<SimpleTableCellElement> simpleTableCellElements;
	/**
	 * Defaults to 1, and the handler overwrites it with the size of the row's paragraph list.
	 */
	private int paragraphCount = 1;

	public TableRowElement() {
		this.simpleTableCellElements = new ArrayList<>();
	}

	/**
	 * The list is stored as passed rather than copied, and each cell gets this row as its parent.
	 * tableElement stays null until it is set.
	 */
	public TableRowElement(List<SimpleTableCellElement> simpleTableCellElements) {
		this.simpleTableCellElements = simpleTableCellElements;
		simpleTableCellElements.forEach(tableCellElement -> tableCellElement.setTableRowElement(this));
	}

	public TableRowElement(TableElement tableElement) {
		this();
		this.tableElement = tableElement;
	}

	/**
	 * The back-reference is set before the cell joins the list, so every listed cell knows its
	 * row.
	 */
	public void addTableCellElement(SimpleTableCellElement tableCellElement) {
		tableCellElement.setTableRowElement(this);
		simpleTableCellElements.add(tableCellElement);
	}

	public boolean shouldHighlightHeader() {
		return isFirstRow && getBaseElementContext().getFormattingContext().isTableElementHeaderColored();
	}

	public boolean shouldWrapAllText() {
		return getBaseElementContext().getFormattingContext().isWrapAllTableText();
	}

	public boolean shouldWrapHits() {
		return getBaseElementContext().getFormattingContext().isWrapHits();
	}

	// A row spans as many paragraph numbers as it holds paragraphs (at least one)
	@Override
	public int lastParaNum() {
		// For example, paraNum 5 with paragraphCount 3 gives 7, and a count of 0 still gives 5.
		return paraNum + Math.max(paragraphCount, 1) - 1;
	}

	@Override
	public BaseElementContext getBaseElementContext() {
		// Needs tableElement to be set first, which the cell-list constructor does not do.
		return tableElement.getBaseElementContext();
	}

	@Override
	public void display(DisplayVisitor drawable) {
		drawable.displayTableRowElement(this);
	}

}
