/*
 * Builds Matrix Shred sheets in a streaming workbook and writes the result to disk in two separate
 * steps. fill creates the shared Styles once, then for each ExportSheet creates a sheet and a
 * SheetWriter. The writer lays down the header, receives the document's rows from its SheetRows
 * callback, and on finish adds the freeze pane, the filter and the column widths before the
 * sheet's rows are flushed. save then writes the returned workbook to a new file in the reports
 * directory, leaving the closing to the caller.
 */
package com.calvitra.matrixshred.export;

import com.calvitra.common.InlineRichTextStreamingWorkbook;
import com.calvitra.common.VTStreamingWorkbook;
import com.calvitra.matrixshred.exception.MatrixShredExportException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.springframework.stereotype.Component;

/**
 * Fills an Excel workbook with Matrix Shred results and saves it to a temporary file, using a streaming
 * {@link VTStreamingWorkbook} so rows are flushed as they are written rather than kept in memory.
 *
 * <p>{@link #fill} builds the workbook and closes it itself if filling fails; on success the caller owns the
 * returned {@link FilledWorkbook} and closes it. {@link #save} writes it into {@code $TEMP/reports} and
 * deletes the file again if writing fails.
 */
@Component
public class MatrixShredWorkbookWriter {

    // The header row, and so the order of the columns.
    static final List<String> HEADERS = List.of("Category", "Term", "Location", "Ref", "Content");

    // Shown in the first column of a sheet that has no rows.
    static final String NO_HITS = "No hits";

    // Shown in the first column of the sheet of a document that failed to process.
    static final String COULD_NOT_BE_PROCESSED = "Could not be processed";

    // How many rows the streaming workbook keeps in memory before flushing.
    private static final int ROW_ACCESS_WINDOW = 500;

    // Index of the "Content" column, which is sized to a larger ceiling.
    private static final int CONTENT_COLUMN = 4;

    // Columns are sized a little wider than their longest value, but never narrower than the floor nor wider
    // than the ceiling.
    private static final int MIN_COLUMN_CHARS = 12;
    private static final int MAX_COLUMN_CHARS = 60;
    private static final int MAX_CONTENT_COLUMN_CHARS = 100;

    // POI sizes columns in 1/256ths of a character.
    private static final int CHAR_WIDTH_UNITS = 256;

    // A cell starting with one of these could be read by Excel as a formula.
    private static final String FORMULA_TRIGGERS = "=+-@\t\r";

    // The most characters an Excel cell can hold; longer values are truncated.
    private static final int MAX_CELL_CHARS = SpreadsheetVersion.EXCEL2007.getMaxTextLength();

    // Excel's last row index; a sheet with more rows fails with a clear message.
    private static final int LAST_ROW_INDEX = SpreadsheetVersion.EXCEL2007.getLastRowIndex();

    /**
     * One sheet of the workbook, always with the {@link #HEADERS} columns.
     *
     * @param name                The sheet name as it will appear on the tab.
     * @param couldNotBeProcessed The document could not be processed, so a notice is written instead of rows.
     * @param rows                Writes the rows of the document.
     */
    public record ExportSheet(String name, boolean couldNotBeProcessed, SheetRows rows) {
    }

    /** Supplies a document's rows, row by row. */
    @FunctionalInterface
    public interface SheetRows {
        /**
         * Called synchronously during fill; each row passed to rowWriter is written to the sheet
         * at once.
         */
        void forEachRow(Consumer<MatrixShredExportRows.ExportRow> rowWriter);
    }

    /** A filled workbook, ready to be saved; closing it releases the streaming workbook. */
    public record FilledWorkbook(VTStreamingWorkbook workbook) implements AutoCloseable {
        @Override
        public void close() {
            workbook.close(workbook);
        }
    }

    /**
     * Fills a workbook with one sheet per document, in the order given, and returns it without saving.
     * The caller closes the returned workbook.
     *
     * @throws MatrixShredExportException (and closes the workbook) if filling fails.
     */
    public FilledWorkbook fill(List<ExportSheet> sheets) throws MatrixShredExportException {
        // Only the last ROW_ACCESS_WINDOW rows of a sheet stay in memory; older rows are flushed
        // as new ones are created.
        VTStreamingWorkbook workbook = new InlineRichTextStreamingWorkbook(ROW_ACCESS_WINDOW);
        boolean filled = false;
        try {
            // Created once per workbook, so every cell of every sheet reuses the same font and two
            // styles instead of creating new ones.
            Styles styles = new Styles(workbook);
            for (ExportSheet sheet : sheets) {
                // Names must already be valid and unique for the workbook; the job gets them from
                // MatrixShredSheetNames.
                writeSheet(workbook.createSheet(sheet.name()), sheet, styles);
            }
            filled = true;
            // filled is set before returning, so the finally block does not close a workbook the
            // caller now owns.
            return new FilledWorkbook(workbook);
        } catch (Exception e) {
            // The rows callbacks can throw any exception, not just I/O failures.
            throw new MatrixShredExportException("Failed to fill the Matrix Shred Excel workbook", e);
        } finally {
            if (!filled) {
                workbook.close(workbook);
            }
        }
    }

    /**
     * Writes a filled workbook to a newly created temporary file and returns it. The file is deleted if
     * writing fails. The workbook is not closed here.
     */
    public File save(FilledWorkbook filledWorkbook) throws MatrixShredExportException {
        File reportFile = null;
        boolean saved = false;
        try {
            reportFile = createReportFile();

            // The stream is closed before saved is set, so a failure while closing also deletes
            // the file.
            try (OutputStream os = new FileOutputStream(reportFile)) {
                filledWorkbook.workbook().write(os);
            }
            saved = true;
            return reportFile;
        } catch (Exception e) {
            throw new MatrixShredExportException("Failed to save the Matrix Shred Excel workbook", e);
        } finally {
            // deleteQuietly(null) is a no-op, so this is safe if the file was never created.
            if (!saved) {
                FileUtils.deleteQuietly(reportFile);
            }
        }
    }

    /** Fills one document's sheet and flushes its rows. */
    private static void writeSheet(SXSSFSheet sheet, ExportSheet exportSheet, Styles styles) throws IOException {
        SheetWriter writer = new SheetWriter(sheet, styles);
        if (exportSheet.couldNotBeProcessed()) {
            writer.note(COULD_NOT_BE_PROCESSED);
        } else {
            exportSheet.rows().forEachRow(writer);
            // rowCount counts data rows only, so a callback that wrote nothing leaves 0 and gets
            // the note.
            if (writer.rowCount == 0) {
                writer.note(NO_HITS);
            }
        }
        writer.finish();
        // Flushes the rows still held in the window, so the next sheet starts with none of this
        // sheet's rows in memory.
        sheet.flushRows();
    }

    private static File createReportFile() throws IOException {
        Path reportsPath = Path.of(System.getProperty("java.io.tmpdir"), "reports");
        Files.createDirectories(reportsPath);
        // createTempFile picks a name that does not yet exist, so concurrent exports never write
        // to the same file.
        return File.createTempFile("MatrixShred", ".xlsx", reportsPath.toFile());
    }

    static boolean startsWithFormulaTrigger(String text) {
        // Empty text is never styled; "=SUM(A1)" and "-5" both start with a trigger and get the
        // quote prefix.
        return !text.isEmpty() && FORMULA_TRIGGERS.indexOf(text.charAt(0)) >= 0;
    }

    /** Writes one sheet, row by row, and tallies the width each column needs. */
    private static final class SheetWriter implements Consumer<MatrixShredExportRows.ExportRow> {

        private final Sheet sheet;
        private final Styles styles;
        /**
         * Seeded with the header lengths, so a column is never narrowed below its header text
         * unless the ceiling is lower.
         */
        private final int[] longestText = new int[HEADERS.size()];

        private int rowCount;

        private SheetWriter(Sheet sheet, Styles styles) {
            this.sheet = sheet;
            this.styles = styles;

            Row headerRow = sheet.createRow(0);
            for (int col = 0; col < HEADERS.size(); col++) {
                Cell cell = headerRow.createCell(col);
                cell.setCellValue(HEADERS.get(col));
                cell.setCellStyle(styles.header);
                longestText[col] = HEADERS.get(col).length();
            }
        }

        @Override
        public void accept(MatrixShredExportRows.ExportRow exportRow) {
            // The header is row 0 and data rows take indexes 1 to rowCount, so with the Excel 2007
            // last index of 1,048,575 a sheet holds at most 1,048,575 data rows.
            if (rowCount >= LAST_ROW_INDEX) {
                throw new IllegalStateException("A Matrix Shred sheet cannot hold more than "
                    + LAST_ROW_INDEX + " rows");
            }
            Row row = sheet.createRow(++rowCount);

            writeText(row, 0, exportRow.category());
            writeText(row, 1, exportRow.term());
            writeText(row, 2, exportRow.location());
            writeText(row, 3, exportRow.ref());
            writeContent(row, exportRow);
        }

        /** A single message in place of the rows, under the headers. */
        private void note(String message) {
            // Uses row 1 while rowCount stays 0, so finish adds no filter for a sheet with only a
            // note.
            sheet.createRow(1).createCell(0).setCellValue(message);
            longestText[0] = Math.max(longestText[0], message.length());
        }

        private void finish() {
            // The header row stays put while the rows scroll beneath it.
            sheet.createFreezePane(0, 1);

            // The filter spans the header and every data row, across all five columns.
            if (rowCount > 0) {
                // A header row with no rows under it has nothing to filter.
                sheet.setAutoFilter(new CellRangeAddress(0, rowCount, 0, HEADERS.size() - 1));
            }

            for (int col = 0; col < HEADERS.size(); col++) {
                int maxChars = col == CONTENT_COLUMN ? MAX_CONTENT_COLUMN_CHARS : MAX_COLUMN_CHARS;
                // Two characters of padding, then clamped: a longest value of 40 gives 42
                // characters (10,752 units), 5 gives the floor of 12, and 300 in the Content
                // column gives 100.
                sheet.setColumnWidth(col, Math.min(Math.max(longestText[col] + 2, MIN_COLUMN_CHARS), maxChars)
                    * CHAR_WIDTH_UNITS);
            }
        }

        /** Writes a text cell, truncated to the cell limit and quote-prefixed if it could be read as a formula. */
        private void writeText(Row row, int col, String value) {
            Cell cell = row.createCell(col);
            if (value == null || value.isEmpty()) {
                cell.setBlank();
                return;
            }
            // Cut to the Excel 2007 limit of 32,767 characters; the width tally uses the cut
            // length.
            String text = value.length() > MAX_CELL_CHARS ? value.substring(0, MAX_CELL_CHARS) : value;
            cell.setCellValue(text);
            if (startsWithFormulaTrigger(text)) {
                cell.setCellStyle(styles.quotePrefixed);
            }
            longestText[col] = Math.max(longestText[col], text.length());
        }

        /**
         * Writes the content cell as rich text with the matched span in bold. The span is clamped to the
         * (possibly truncated) text.
         */
        private void writeContent(Row row, MatrixShredExportRows.ExportRow exportRow) {
            // A null content still becomes a rich-text cell with empty text, unlike writeText,
            // which leaves the cell blank.
            String content = exportRow.content() == null ? "" : exportRow.content();
            String text = content.length() > MAX_CELL_CHARS ? content.substring(0, MAX_CELL_CHARS) : content;
            Cell cell = row.createCell(CONTENT_COLUMN);
            XSSFRichTextString rich = new XSSFRichTextString(text);
            int start = Math.max(0, exportRow.highlightStart());
            // Clamped to the text actually written: content "abc" with a span of 1 to 9 bolds only
            // 1 to 3, and a span that lies wholly past the text bolds nothing.
            int end = Math.min(text.length(), exportRow.highlightEnd()); // exclusive
            if (start < end) {
                // Applies only to the matched characters; the rest of the cell keeps the default
                // font.
                rich.applyFont(start, end, styles.boldFont);
            }
            cell.setCellValue(rich);
            if (startsWithFormulaTrigger(text)) {
                cell.setCellStyle(styles.quotePrefixed);
            }
            longestText[CONTENT_COLUMN] = Math.max(longestText[CONTENT_COLUMN], text.length());
        }
    }

    private static final class Styles {

        private final Font boldFont;
        private final CellStyle header;
        private final CellStyle quotePrefixed;

        private Styles(VTStreamingWorkbook workbook) {
            // One font for both uses - on its own for a matched span, and carried by the header's style.
            boldFont = workbook.createFont();
            boldFont.setBold(true);

            header = workbook.createCellStyle();
            header.setFont(boldFont);

            // Shared style for text that starts with a character Excel would read as a formula
            // (see FORMULA_TRIGGERS), so it is shown as text.
            quotePrefixed = workbook.createCellStyle();
            quotePrefixed.setQuotePrefixed(true);
        }
    }
}
