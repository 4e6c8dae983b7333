package com.calvitra.common;

import lombok.Getter;
import lombok.Setter;

/** A table of a Word document: its id, the paragraph it starts at and its widest row (in columns). */
@Getter
@Setter
public class WordTable {
    private final int startParagraph;
    private final int id;
    private int maxColumns;

    public WordTable(int startParagraph, int id) {
        this.startParagraph = startParagraph;
        this.id = id;
    }
}
