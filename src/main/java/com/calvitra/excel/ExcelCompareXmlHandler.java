/*
 * Rebuilds one CSV string per sheet from a document's stored rows so that spreadsheets can be
 * compared. It makes two passes over the same rows. preprocess records the widest column number of
 * each sheet in sheetColumnCount. processForCSVStrings then places the cells into string arrays of
 * that width, adds blank rows and empty sheets for gaps, and writes each sheet with CSVWriter.
 * Sheet numbers come from the document's analysed headings, each of which covers a range of row
 * indexes; they are loaded once and cached in sheetNames. preprocess must run first, because
 * building the lines reads the widths it stores.
 */
package com.calvitra.excel;

import com.calvitra.analysisschema.entity.ExcelCell;
import com.calvitra.analysisschema.entity.Heading;
import com.calvitra.cells.CellReader;
import com.calvitra.cells.CellSource;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.parse.parsers.DocumentAnalysisJsonEventParser;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.CSVWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.xml.sax.helpers.DefaultHandler;

public class ExcelCompareXmlHandler extends DefaultHandler {

    /**
     * Running maximum of the one-based cell column numbers for the sheet being scanned.
     */
    int columnCount = 1;
    int numberOfSheets = 1;

    Map<Integer, Integer> sheetColumnCount = new HashMap<>();
    CellReader cellReader;
    DocumentRepository documentRepository;
    List<Heading> sheetNames;
    int documentId;


    /**
     * The reader and repository are looked up from the application context when the handler is
     * built.
     */
    public ExcelCompareXmlHandler(int documentId) {
        this.documentId = documentId;
        cellReader = ApplicationContextUtils.getApplicationContext().getBean(CellReader.class);
        documentRepository = ApplicationContextUtils.getApplicationContext().getBean(DocumentRepository.class);
    }

    public List<String> generateExcelCSVStringForCompare() throws IOException {
        this.preprocess();
        return this.processForCSVStrings();
    }

    /**
     * Cycle through the data to calculate the column count of each sheet
     *
     * @throws IOException
     */
    private void preprocess() throws IOException {
        // The lambda below can't reassign captured locals, so the walk's changing state lives in
        // this object.
        SheetWalk walk = new SheetWalk();
        cellReader.from(CellSource.LEGACY_DOCUMENT).forParent(documentId).forEachRow(
                excelRow -> {
                    int realSheetIndex = getRealSheetIndexFromHeadings(excelRow.getIndex());
                    // On a change of sheet, columnCount restarts at 0. The entry stored here is
                    // replaced by the one after the cell loop, so each sheet ends with the largest
                    // column number among its own rows.
                    if (realSheetIndex != walk.lastSheetIndex && walk.rowsProcessed != 0) {
                        // new sheet, so reinitialise columnCount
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
                            // Cell numbers are one-based, as constructCSVLineFromRowCells
                            // subtracts 1 to place them.
                            int colNumber = excelCell.getCell();
                            if (columnCount < colNumber) {
                                columnCount = colNumber;
                            }
                        }
                    }
                    sheetColumnCount.put(realSheetIndex, columnCount);
                }
        );
    }

    private static final class SheetWalk {
        private int rowsProcessed; // note this also includes both empty and full rows
        private int lastSheetIndex = -1;
    }

    private static final class CsvWalk {
        private List<String[]> lines = new ArrayList<>();
        private int lastSheetNumber = -1;
        private int lastRowNumber = -1;
        private int rowsProcessed;
    }

    /**
     * Heading i covers row indexes paragraph to paragraph + size - 1 and gives sheet number i + 1;
     * paragraph 12 with size 5 covers 12 to 16. An index that no heading covers gives -1.
     */
    private int getRealSheetIndexFromHeadings(int sheetIndex) throws IOException {
        if (sheetNames == null) {
            sheetNames = documentRepository.streamDocumentAnalysisById(documentId)
                    .map(stream -> {
                        try {
                            // A parse failure is wrapped in UncheckedIOException so it can leave
                            // the lambda, and a missing analysis stream raises IOException.
                            return DocumentAnalysisJsonEventParser.parse(stream)
                                    .getHeadings().getHeading();
                        } catch (Exception e) {
                            throw new UncheckedIOException(new IOException(e.getMessage()));
                        }
                    }).orElseThrow(() -> new IOException("Document analysis stream not found"));
        }

        return IntStream.range(0, sheetNames.size())
                .filter(i -> {
                    int paragraph = sheetNames.get(i).getParagraph();
                    int size = sheetNames.get(i).getSize();
                    return paragraph <= sheetIndex && paragraph + size - 1 >= sheetIndex;
                })
                .map(i -> i + 1)
                .findFirst()
                .orElse(-1);
    }

    /**
     * Generate a list of CSV strings, one for each sheet, from the excel records we have
     */
    private List<String> processForCSVStrings() throws IOException {
        List<String> sheetsToCompare = new ArrayList<>();
        CsvWalk walk = new CsvWalk();
        cellReader.from(CellSource.LEGACY_DOCUMENT).forParent(documentId).forEachRow(
                excelRow -> {
                    int sheetNumber = getRealSheetIndexFromHeadings(excelRow.getIndex());
                    int rowNumber = excelRow.getSheetRowIndex();
                    // When the sheet number changes after at least one row, the current sheet is
                    // written out and a new list of lines is started.
                    if (sheetNumber != walk.lastSheetNumber && walk.rowsProcessed > 0) {
                        // new sheet
                        sheetsToCompare.add(tieOffSheet(walk.lines));
                        walk.lines = new ArrayList<>();
                        walk.lastRowNumber = -1;
                    }
                    // fill in any empty sheets
                    createEmptySheetInCsv(walk.lastSheetNumber, sheetNumber, walk.lines, sheetsToCompare);
                    // fill in any rows that were empty
                    createEmptyRowInCsv(walk.lastRowNumber, walk.lines, rowNumber, sheetNumber);

                    // process cells that are present
                    if (excelRow.getCells() != null) {
                        walk.lines.add(constructCSVLineFromRowCells(excelRow.getCells(), sheetNumber));
                    }

                    walk.lastSheetNumber = sheetNumber;
                    walk.lastRowNumber = rowNumber;
                    walk.rowsProcessed++;
                }
        );
        List<String[]> lines = walk.lines;
        // The final sheet is written after the walk; with no rows at all, the result is one CSV
        // string from an empty list.
        String csvSheet = tieOffSheet(lines);
        sheetsToCompare.add(csvSheet);
        return sheetsToCompare;

    }

    private String[] constructCSVLineFromRowCells(List<ExcelCell> cells, int sheetNumber) {
        // The width comes from preprocess, and cells go into zero-based slots, so cell number 1
        // fills index 0.
        String[] line = new String[sheetColumnCount.get(sheetNumber)];
        // place each cell's trimmed text at its column position
        cells.forEach(excelCell -> {
            line[excelCell.getCell() - 1] = excelCell.getText().trim();
        });

        backFillArray(line);
        return line;
    }

    private void backFillArray(String[] line) {
        // fill in any missing text values
        for (int i = 0; i < line.length; i++) {
            if (line[i] == null) {
                line[i] = "";
            }
        }

    }

    private void createEmptySheetInCsv(int lastSheetNumber, int sheetNumber, List<String[]> lines, List<String> sheetsToCompare) {
        // Last sheet 1 and current sheet 4 give two empty sheets; nothing is added before the
        // first sheet seen, because lastSheetNumber is still -1.
        int rangeOfEmptySheets = sheetNumber - lastSheetNumber - 1;
        if (lastSheetNumber != -1) {
            for (int i = 0; i < rangeOfEmptySheets; i++) {
                String csvSheet = tieOffSheet(lines);
                sheetsToCompare.add(csvSheet);
                lines = new ArrayList<>();
            }
        }

    }

    private void createEmptyRowInCsv(int lastRowNumber, List<String[]> lines, int rowNumber, int sheetNumber) {
        int rangeOfEmptyRows = rowNumber - lastRowNumber - 1;
        for (int i = 0; i < rangeOfEmptyRows; i++) {
            // Each blank line has the full column width of its sheet, with every entry set to "".
            String[] line = new String[sheetColumnCount.get(sheetNumber)];
            backFillArray(line);
            lines.add(line);
        }
    }

    /**
     * Generate string from the array of values
     */
    private String tieOffSheet(List<String[]> lines) {
        CSVWriter writer = new CSVWriter();
        return writer.csvStringForExcelCompare(lines);
    }

}
