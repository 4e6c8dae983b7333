/*
 * Immutable paragraph record that Jackson serializes. position and tableCell are left out of the
 * JSON when null, while every other field is always written. The two shorter constructors delegate
 * to the canonical one with context set to false, so only the canonical constructor can mark a
 * context paragraph. withTableCell copies every field, context included, and swaps only the cell.
 */
package com.calvitra.proposaloutline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One paragraph of an outline-bound source document with its section
 * fields, plus {@code context}, flagging context paragraphs. The table
 * fields are emitted only when set.
 */
public record OutlineDocumentParagraphDto(int index,
                                          Integer pageNumber,
                                          String text,
                                          String heading,
                                          int level,
                                          String sectionNumber,
                                          /** Null when unknown. */
                                          @JsonInclude(JsonInclude.Include.NON_NULL) Integer position,
                                          /** Table-cell structure; null outside a table. */
                                          @JsonInclude(JsonInclude.Include.NON_NULL) TableCell tableCell,
                                          boolean context) {

    /** A paragraph without table or position fields. */
    public OutlineDocumentParagraphDto(int index, Integer pageNumber, String text,
                                       String heading, int level, String sectionNumber) {
        // Defaults position and tableCell to null, so both drop out of the JSON, and sets context
        // to false.
        this(index, pageNumber, text, heading, level, sectionNumber, null, null, false);
    }

    /**
     * For paragraphs whose position or table placement is known; context still defaults to false.
     */
    public OutlineDocumentParagraphDto(int index, Integer pageNumber, String text,
                                       String heading, int level, String sectionNumber,
                                       Integer position, TableCell tableCell) {
        this(index, pageNumber, text, heading, level, sectionNumber, position, tableCell, false);
    }

    /** A copy of this paragraph with the given table cell. */
    public OutlineDocumentParagraphDto withTableCell(TableCell cell) {
        // Records are immutable, so the cell is replaced by building a new instance. Passing null
        // gives a copy whose JSON has no tableCell.
        return new OutlineDocumentParagraphDto(index, pageNumber, text, heading, level,
                sectionNumber, position, cell, context);
    }

    /** Where a paragraph sits in a table. */
    public record TableCell(int tableId, int tableRowIndex, int tableColumnIndex,
                             int tableColumnSpan, int tableColumnCount) {}
}
