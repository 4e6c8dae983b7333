package com.calvitra.common;

import lombok.Getter;
import lombok.Setter;

/**
 * A paragraph read from a Word document: its 1-based index, text, heading level and title, hidden
 * flag, numbering ("ilvl:symbolId") and, inside a table, its table, row, cell and column span.
 */
@Getter
@Setter
public class WordParagraph {
    private int index;
    private String text;
    private int headingLevel;
    private String headingTitle;
    private boolean hidden;
    private String numbering;
    private Integer tableId;
    private Integer tableRowIndex;
    private Integer tableCellIndex;
    private Integer tableCellSpan;
}
