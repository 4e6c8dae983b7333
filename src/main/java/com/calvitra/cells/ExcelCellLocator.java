/*
 * Turns workbook positions into display locations of the form [A1]Sheet. Sheet names come from the
 * heading list of a stored document analysis, each keyed by the workbook row where that sheet
 * starts. A row belongs to the sheet with the greatest start row that is not above it.
 */
package com.calvitra.cells;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.Heading;
import com.calvitra.terms.ExcelTermInstanceHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class ExcelCellLocator {

    /**
     * Unknown properties are ignored, so analysis JSON with fields beyond the mapped ones still
     * reads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Workbook row where each sheet starts, keyed by that row, valued by sheet name. */
    private final NavigableMap<Integer, String> sheetByStartRow;

    private ExcelCellLocator(NavigableMap<Integer, String> sheetByStartRow) {
        this.sheetByStartRow = sheetByStartRow;
    }

    /** From the stored analysis JSON; a missing or unreadable analysis names no sheet. */
    public static ExcelCellLocator fromAnalysis(String analysisJson) {
        NavigableMap<Integer, String> sheets = new TreeMap<>();
        for (Heading heading : sheetHeadings(analysisJson)) {
            // Headings with blank text are skipped, and a later heading with the same start row
            // replaces an earlier one.
            String name = StringUtils.trimToNull(heading.getText());
            if (name != null) {
                sheets.put(heading.getParagraph(), name);
            }
        }
        return new ExcelCellLocator(sheets);
    }

    /**
     * The workbook cell at column and row, in A1 form.
     */
    public static String a1(int column, int row) {
        return ExcelTermInstanceHelper.getExcelColumnName(column) + row;
    }

    /** The sheet a workbook row belongs to. */
    public String sheetOf(int workbookRow) {
        // For example, with sheets starting at rows 0 and 40, row 39 gives the first sheet, row 40
        // the second, and any negative row gives an empty name.
        Map.Entry<Integer, String> sheet = sheetByStartRow.floorEntry(workbookRow);
        return sheet == null ? "" : sheet.getValue();
    }

    /**
     * A cell's location in the form for showing: [cellA1]sheetName.
     * A row in no known sheet is followed by no sheet name.
     */
    public String locate(int workbookRow, int column, int row) {
        return "[" + a1(column, row) + "]" + sheetOf(workbookRow);
    }

    private static List<Heading> sheetHeadings(String analysisJson) {
        if (StringUtils.isBlank(analysisJson)) {
            return List.of();
        }
        try {
            DocumentAnalysis analysis = OBJECT_MAPPER.readValue(analysisJson, DocumentAnalysis.class);
            if (analysis == null || analysis.getHeadings() == null
                    || analysis.getHeadings().getHeading() == null) {
                return List.of();
            }
            return analysis.getHeadings().getHeading();
        } catch (IOException e) {
            log.warn("Could not read a workbook's sheet headings; cell locations carry no sheet name: "
                    + "{}", e.getMessage());
            return List.of();
        }
    }
}
