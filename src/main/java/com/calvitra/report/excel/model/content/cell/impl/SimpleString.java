/*
 * Cell content holding one piece of text with no font of its own.
 */
package com.calvitra.report.excel.model.content.cell.impl;

import com.calvitra.report.excel.model.content.cell.CellContent;
import com.calvitra.report.excel.model.content.styled.impl.StyledString;

/** A text in one font. */
public class SimpleString implements CellContent {

    private final StyledString stringContent;

    public SimpleString(String value) {
        // Null becomes the empty string, so isEmpty and length can read the value without a null
        // check.
        this.stringContent = new StyledString(value == null ? "" : value);
    }

    public StyledString getStringContent() {
        return stringContent;
    }

    @Override
    public boolean isEmpty() {
        return stringContent.getValue().isEmpty();
    }

    @Override
    public int length() {
        return stringContent.getValue().length();
    }
}
