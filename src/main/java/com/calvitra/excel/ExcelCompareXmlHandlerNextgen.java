/*
 * Turns the rows of a stored spreadsheet document into one CSV string per sheet for comparison.
 * Rows are streamed twice through the CellReader. The first pass records, for each sheet, the
 * largest cell column number seen. The second pass uses those widths to build fixed-width lines,
 * padding skipped rows and sheets with blank content. Both passes map a row's document index to a
 * 1-based sheet number through headings parsed lazily from the document's analysis JSON and cached
 * in sheetNames. The width map and column counter are instance state, so the first pass must
 * finish before the second starts.
 */
package com.calvitra.excel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.Heading;
import com.calvitra.cells.CellReader;
import com.calvitra.cells.CellSource;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.Getter;

import org.xml.sax.helpers.DefaultHandler;

public class ExcelCompareXmlHandlerNextgen extends DefaultHandler {
    /**
     * Running maximum column number for the sheet being scanned; it starts at 1, so the first
     * sheet is at least one column wide, and it is reset to 0 when a new sheet begins.
     */
    int columnCount = 1;
    int numberOfSheets = 1;
    /**
     * Maps a 1-based sheet number to that sheet's largest cell column number; preprocess fills it,
     * and every CSV line is sized from it.
     */
    Map<Integer, Integer> sheetColumnCount = new HashMap<>();
    CellReader cellReader;
    NextgenDocument nextgenDocument = null;
    ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Headings from the analysis JSON, one per sheet; null until the first sheet lookup parses
     * them, and empty when the analysis has no headings.
     */
    @Getter
    List<Heading> sheetNames;

    public ExcelCompareXmlHandlerNextgen(NextgenDocument nextgenDocument) {
        this.nextgenDocument = nextgenDocument;
        // The reader is fetched from the application context, so construction needs that context
        // to be available.
        this.cellReader = ApplicationContextUtils.getApplicationContext().getBean(CellReader.class);
    }

    public List<String> generateExcelCSVStringForCompare() throws IOException {
        // Must run first: the CSV pass sizes each line from the widths this pass stores.
        preprocess();
        return processForCSVStrings();
    }

    private void preprocess() throws IOException {
        SheetWalk walk = new SheetWalk();
        cellReader.from(CellSource.NEXTGEN_DOCUMENT).forParent(nextgenDocument.getId().intValue())
                .forEachRow((excelRow) -> {
                    int realSheetIndex = getRealSheetIndexFromHeadings(excelRow.getIndex());
                    // A sheet change is recognised only after a row has been counted, so the very
                    // first row never resets the counter.
                    if (realSheetIndex != walk.lastSheetIndex && walk.rowsProcessed != 0) {
                        sheetColumnCount.put(realSheetIndex, columnCount);
                        columnCount = 0;
                        numberOfSheets++;
                        walk.lastSheetIndex = realSheetIndex;
                    } else {
                        walk.lastSheetIndex = realSheetIndex;
                        walk.rowsProcessed++;
                    }
                    if (excelRow.getCells() != null) {
                        for (ExcelCell excelCell : excelRow.getCells()) {
                            int colNumber = excelCell.getCell();
                            // Cell numbers are 1-based, so the largest one equals the column
                            // count; for example, cells 1, 3 and 7 give a width of 7.
                            if (columnCount < colNumber) {
                                columnCount = colNumber;
                            }
                        }
                    }
                    // Written after every row, so the map always holds the running maximum for the
                    // current sheet.
                    sheetColumnCount.put(realSheetIndex, columnCount);
                });
    }

    private int getRealSheetIndexFromHeadings(int sheetIndex) throws IOException {
        // Parsed once per handler and reused by both passes; a missing headings block leaves an
        // empty list, which makes every lookup return -1.
        if (sheetNames == null) {
            try {
                DocumentAnalysis documentAnalysis = objectMapper.readValue(nextgenDocument.getAnalysis().data(), DocumentAnalysis.class);
                sheetNames = documentAnalysis.getHeadings() != null ? documentAnalysis.getHeadings().getHeading() : Collections.<Heading>emptyList();
            } catch (IOException e) {
                throw new IOException("Document analysis stream not found");
            }
        }
        // Returns the 1-based position of the first heading whose range covers the index, or -1
        // when none does.
        return IntStream.range(0, sheetNames.size())
                .filter((i) -> {
                    int paragraph = sheetNames.get(i).getParagraph();
                    int size = sheetNames.get(i).getSize();
                    // Each heading covers row indices paragraph to paragraph + size - 1; with
                    // headings (paragraph 0, size 10) and (paragraph 10, size 5), index 12 falls
                    // in the second heading and yields sheet 2.
                    return paragraph <= sheetIndex && paragraph + size - 1 >= sheetIndex;
                })
                .map((i) -> i + 1)
                .findFirst()
                .orElse(-1);
    }

    private List<String> processForCSVStrings() throws IOException {
        List<String> sheetsToCompare = new ArrayList<>();
        CsvWalk walk = new CsvWalk();
        cellReader.from(CellSource.NEXTGEN_DOCUMENT).forParent(nextgenDocument.getId().intValue())
                .forEachRow((excelRow) -> {
                    int sheetNumber = getRealSheetIndexFromHeadings(excelRow.getIndex());
                    int rowNumber = excelRow.getSheetRowIndex();
                    // On a sheet change, the finished sheet's lines become one CSV string and a
                    // fresh list starts for the new sheet.
                    if (sheetNumber != walk.lastSheetNumber && walk.rowsProcessed > 0) {
                        sheetsToCompare.add(tieOffSheet(walk.lines));
                        walk.lines = new ArrayList<>();
                        walk.lastRowNumber = -1;
                    }

                    // Adds one empty CSV for every sheet number skipped between the previous row's
                    // sheet and this one.
                    createEmptySheetInCsv(walk.lastSheetNumber, sheetNumber, walk.lines, sheetsToCompare);

                    // Pads the row numbers skipped since the last row with blank lines as wide as
                    // this sheet.
                    createEmptyRowInCsv(walk.lastRowNumber, walk.lines, rowNumber, sheetNumber);

                    // A row without cells gets no line of its own, though its number is still
                    // recorded as the last row seen.
                    if (excelRow.getCells() != null) {
                        walk.lines.add(constructCSVLineFromRowCells(excelRow.getCells(), sheetNumber));
                    }
                    walk.lastSheetNumber = sheetNumber;
                    walk.lastRowNumber = rowNumber;
                    walk.rowsProcessed++;
                });
        // No sheet change follows the last sheet, so it is tied off here; with no rows at all this
        // adds one CSV built from an empty list.
        sheetsToCompare.add(tieOffSheet(walk.lines));
        return sheetsToCompare;
    }

    /**
     * Cross-sheet cursors for {@link #processForCSVStrings()}: the rows of the sheet currently
     * being accumulated, plus the last sheet and row seen, so the walker can fill the gaps
     * between consecutive rows.
     */
    private static final class CsvWalk {
        private List<String[]> lines = new ArrayList<>();
        private int lastSheetNumber = -1;
        private int lastRowNumber = -1;
        private int rowsProcessed;
    }

    private String[] constructCSVLineFromRowCells(List<ExcelCell> cells, int sheetNumber) {
        // The width comes from the first pass; every cell number must lie between 1 and that
        // width.
        String[] line = new String[sheetColumnCount.get(sheetNumber)];
        // Each trimmed cell text goes to its 1-based column, shifted to the 0-based array
        // position.
        cells.forEach(excelCell -> line[excelCell.getCell() - 1] = excelCell.getText().trim());
        // Columns with no cell become empty strings instead of null.
        backFillArray(line);
        return line;
    }

    private void backFillArray(String[] line) {
        for (int i = 0; i < line.length; i++) {
            if (line[i] == null) {
                line[i] = "";
            }
        }
    }

    private void createEmptySheetInCsv(int lastSheetNumber, int sheetNumber, List<String[]> lines, List<String> sheetsToCompare) {
        // For example, last sheet 1 and current sheet 4 give 2 empty sheets (2 and 3); the same
        // sheet gives -1, so nothing is added.
        int rangeOfEmptySheets = sheetNumber - lastSheetNumber - 1;
        String csvSheet;
        // No leading empty sheets are added before the first row's sheet, which is the case while
        // the last sheet is still -1.
        if (lastSheetNumber != -1) {
            for (int i = 0; i < rangeOfEmptySheets; i++) {
                csvSheet = tieOffSheet(lines);
                sheetsToCompare.add(csvSheet);
                // Each gap sheet is built from its own fresh empty list.
                lines = new ArrayList<>();
            }
        }
    }

    private void createEmptyRowInCsv(int lastRowNumber, List<String[]> lines, int rowNumber, int sheetNumber) {
        // For example, last row 2 and current row 5 give two blank lines, for rows 3 and 4; a
        // first row numbered 0, after -1, adds none.
        int rangeOfEmptyRows = rowNumber - lastRowNumber - 1;
        for (int i = 0; i < rangeOfEmptyRows; i++) {
            String[] line = new String[sheetColumnCount.get(sheetNumber)];
            backFillArray(line);
            lines.add(line);
        }
    }

    private String tieOffSheet(List<String[]> lines) {
        // A new writer is used for each sheet, and CSVWriter turns the collected lines into the
        // comparison string.
        CSVWriter writer = new CSVWriter();
        return writer.csvStringForExcelCompare(lines);
    }

    /**
     * {@link #preprocess()}'s cross-sheet cursors: how many rows have been counted and the
     * last sheet index, so the walker can tell when a row starts a new sheet.
     */
    private static final class SheetWalk {
        private int rowsProcessed;
        private int lastSheetIndex = -1;
    }
}
