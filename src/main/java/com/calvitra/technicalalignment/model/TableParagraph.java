/*
 * Places one paragraph in a table cell; the span may be null.
 */
package com.calvitra.technicalalignment.model;

public record TableParagraph(
    int paragraphId,
    int tableId,
    int tableRowIndex,
    int tableCellIndex,
    Integer tableCellSpan
) {}
