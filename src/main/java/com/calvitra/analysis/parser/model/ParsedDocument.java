package com.calvitra.analysis.parser.model;

import com.calvitra.common.WordSymbol;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A parsed document: its paragraphs in order, or for workbooks its rows; the paragraph count, the
 * numbering symbols found and the widest table (in columns).
 */
@Getter
@Builder
public class ParsedDocument {

    @Builder.Default
    private final List<ParsedParagraph> paragraphs = List.of();
    @Builder.Default
    private final List<ParsedExcelRow> excelRows = List.of();
    private final int paragraphCount;
    @Builder.Default
    private final List<WordSymbol> symbols = List.of();
    private final int maxWordTableColumn;

    /** A workbook is parsed into rows rather than paragraphs. */
    public boolean isExcel() {
        return !excelRows.isEmpty();
    }
}
