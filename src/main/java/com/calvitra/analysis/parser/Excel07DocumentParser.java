/*
 * Reads .xlsx, .xlsb and .xlsm workbooks by running Excel07Analyser against the file path with an
 * ExcelRowCollector as its callback. It then copies the collected rows and count into a
 * ParsedDocument with no paragraphs.
 */
package com.calvitra.analysis.parser;

import com.calvitra.analysis.parser.exception.ExcelParseException;
import com.calvitra.analysis.parser.model.ParsedDocument;
import com.calvitra.excel.Excel07Analyser;

import java.io.File;
import java.util.List;

/**
 * Parses Excel 2007+ workbooks (.xlsx, .xlsb, .xlsm).
 */
public class Excel07DocumentParser implements DocumentParser {

    @Override
    public ParsedDocument parse(File file, String filename) {
        ExcelRowCollector collector = new ExcelRowCollector();
        try {
            Excel07Analyser analyser = new Excel07Analyser();
            analyser.analyseExcelFile(collector, file.getAbsolutePath());
        } catch (Exception e) {
            // Any failure from the analyser, checked or unchecked, surfaces as one
            // ExcelParseException naming the file.
            throw new ExcelParseException("Error parsing Excel 07 file: " + filename, e);
        }
        // If the analyser never calls setDocStats, the paragraph count stays at the int default of
        // 0.
        return ParsedDocument.builder()
                .paragraphs(List.of())
                .excelRows(collector.getExcelRows())
                .paragraphCount(collector.getParagraphCount())
                .build();
    }

    @Override
    public boolean supports(String extension) {
        return "xlsx".equalsIgnoreCase(extension) || "xlsb".equalsIgnoreCase(extension)
                || "xlsm".equalsIgnoreCase(extension);
    }
}
