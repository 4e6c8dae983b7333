package com.calvitra.excel;

/** The text of one workbook cell as read by the Excel analysers, and whether its column is hidden. */
public class Cell {

    public String text;
    public boolean hidden;

    public Cell(String text) {
        this(text, false);
    }

    public Cell(String text, boolean hidden) {
        this.text = text;
        this.hidden = hidden;
    }
}
