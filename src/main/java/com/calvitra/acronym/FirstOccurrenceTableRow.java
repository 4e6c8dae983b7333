/*
 * Carries one table row for the first-occurrence report, together with the column count, the
 * marked column and paragraph, and the highlight spans.
 */
package com.calvitra.acronym;

import java.io.Serializable;
import java.util.List;

/**
 * The paragraphs of the table row a table-delivered acronym first appears in, laid out to the table's own
 * columns. Cells keep their full paragraphs, and the row records which column and paragraph hold the
 * acronym and the spans to highlight there.
 */
public record FirstOccurrenceTableRow(int tableId, int tableRowIndex, int tableColumnCount,
                                      List<FirstOccurrenceTableRow.Cell> cells, int markedColumnIndex,
                                      int markedParagraph,
                                      List<FirstOccurrenceTableRow.Mark> marks) implements Serializable {

    /**
     * FirstOccurrenceTableRows fills the column index and span from document-wide column positions
     * and lists the cell's paragraph texts in document order, with a null text shown as "".
     */
    public record Cell(int tableColumnIndex, int tableColumnSpan, List<String> paragraphs)
            implements Serializable {
    }

    /**
     * The highlighted span (the acronym, plus its definition when present) within the
     * marked paragraph. The end is exclusive.
     */
    public record Mark(int start, int end) implements Serializable {
    }
}
