package com.calvitra.analysis.parser.model;

import lombok.Builder;
import lombok.Getter;

/** One cell of a workbook row, by 1-based column. */
@Getter
@Builder
public class ParsedExcelCell {
    private final String text;
    private final int columnIndex;
    private final boolean hidden;
}
