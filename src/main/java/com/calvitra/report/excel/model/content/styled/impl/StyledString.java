package com.calvitra.report.excel.model.content.styled.impl;

import com.calvitra.report.excel.style.ExcelStylesEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A piece of text with its font (none: the cell's), hit colour and link target. */
@Getter
@AllArgsConstructor
public class StyledString {

    private final String value;
    private final ExcelStylesEnum.Font font;
    private final String hitColour;
    private final String hyperlink;

    public StyledString(String value) {
        this(value, null, null, null);
    }
}
