/*
 * Cell content built by chaining append calls, each adding a styled piece. The pieces keep their
 * order and together make the cell's text.
 */
package com.calvitra.report.excel.model.content.cell.impl;

import com.calvitra.report.excel.model.content.cell.CellContent;
import com.calvitra.report.excel.model.content.styled.impl.StyledString;
import com.calvitra.report.excel.style.ExcelStylesEnum;

import java.util.ArrayList;
import java.util.List;

/** A text made of pieces, each in its own font (hit pieces in their hit colour, links with a target). */
public class ComplexString implements CellContent {

    private final List<StyledString> stringContents = new ArrayList<>();

    public ComplexString append(String value) {
        return append(new StyledString(value));
    }

    public ComplexString append(String value, ExcelStylesEnum.Font font) {
        return append(new StyledString(value, font, null, null));
    }

    public ComplexString append(String value, ExcelStylesEnum.Font font, String hitColour) {
        return append(new StyledString(value, font, hitColour, null));
    }

    public ComplexString append(StyledString styledString) {
        // Null and empty pieces are dropped, so isEmpty is true only when no non-empty text was
        // appended, and length never meets a null piece added here.
        if (styledString.getValue() != null && !styledString.getValue().isEmpty()) {
            stringContents.add(styledString);
        }
        return this;
    }

    public List<StyledString> getStringContents() {
        return stringContents;
    }

    @Override
    public boolean isEmpty() {
        return stringContents.isEmpty();
    }

    @Override
    public int length() {
        // Sum of the piece lengths: "Comparison of " (14) plus "a.docx" (6) gives 20.
        return stringContents.stream().mapToInt(s -> s.getValue().length()).sum();
    }
}
