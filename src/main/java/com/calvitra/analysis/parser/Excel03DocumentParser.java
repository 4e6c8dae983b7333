/*
 * Reads a legacy .xls or .xlt workbook by passing its absolute path to Excel03Analyser, which
 * feeds rows into an ExcelRowCollector. The collected rows and paragraph count become a
 * ParsedDocument with no paragraphs.
 */
package com.calvitra.analysis.parser;

import com.calvitra.analysis.parser.exception.ExcelParseException;
import com.calvitra.analysis.parser.model.ParsedDocument;
import com.calvitra.excel.Excel03Analyser;

import java.io.File;
import java.util.List;

/** Parses Excel 97-2003 workbooks (.xls) row by row. */
public class Excel03DocumentParser implements DocumentParser {

    @Override
    public ParsedDocument parse(File file, String filename) {
        ExcelRowCollector collector = new ExcelRowCollector();
        try {
            new Excel03Analyser().analyseExcelFile(collector, file.getAbsolutePath());
        } catch (Exception e) {
            // Any exception from the analyser is wrapped with the file name, so the caller can
            // tell which workbook failed.
            throw new ExcelParseException("Error parsing Excel 03 file: " + filename, e);
        }
        // The paragraph list stays empty, so isExcel on the result depends only on whether any
        // rows were collected.
        return ParsedDocument.builder()
                .paragraphs(List.of())
                .excelRows(collector.getExcelRows())
                .paragraphCount(collector.getParagraphCount())
                .build();
    }

    @Override
    public boolean supports(String extension) {
        return "xls".equalsIgnoreCase(extension) || "xlt".equalsIgnoreCase(extension);
    }
}
