/*
 * Reads the first sheet of an .xlsx upload as a table: the first row must hold the expected
 * column headings (compared ignoring case and surrounding spaces); every following row that is not
 * completely empty becomes a SheetRow with the formatted text of each expected column.
 */
package com.calvitra.common.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class TabularSheetReader {

    private TabularSheetReader() {
    }

    /**
     * The size of headers sets both how many columns are read and the heading text each one must
     * carry. Cells to the right of the last expected column are ignored, and the rows come back in
     * sheet order.
     */
    public static List<SheetRow> read(InputStream in, List<String> headers) throws UnreadableSheetException, IOException {
        Workbook workbook;
        try {
            // An IOException from the stream passes through unchanged; any other failure while
            // parsing the upload becomes an UnreadableSheetException.
            workbook = new XSSFWorkbook(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnreadableSheetException("The file is not a readable Excel workbook", e);
        }
        // The try-with-resources closes the workbook on every exit, including the
        // UnreadableSheetExceptions thrown inside it.
        try (workbook) {
            if (workbook.getNumberOfSheets() == 0) {
                throw new UnreadableSheetException("The workbook has no sheet");
            }
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            // The heading row is the first row the sheet holds, which need not be index 0; a null
            // row is rejected by checkHeaders.
            checkHeaders(sheet.getRow(sheet.getFirstRowNum()), headers, formatter);

            List<SheetRow> rows = new ArrayList<>();
            // Rows absent from the sheet come back null from getRow and are read as all-empty
            // cells, so they are skipped like rows whose cells are all blank.
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> cells = new ArrayList<>(headers.size());
                boolean blank = true;
                for (int c = 0; c < headers.size(); c++) {
                    // The text is trimmed, so a cell holding only spaces counts as blank.
                    String text = row == null ? "" : text(row.getCell(c), formatter);
                    blank &= text.isEmpty();
                    cells.add(text);
                }
                if (!blank) {
                    // Here r is the 0-based index, so a row at index 4 is reported as rowNumber 5,
                    // the number Excel shows.
                    rows.add(new SheetRow(r + 1, cells));
                }
            }
            return rows;
        }
    }

    private static void checkHeaders(Row headerRow, List<String> headers, DataFormatter formatter)
            throws UnreadableSheetException {
        if (headerRow == null) {
            throw new UnreadableSheetException("The sheet has no header row");
        }
        for (int c = 0; c < headers.size(); c++) {
            // Only the first headers.size() heading cells are compared, so extra heading columns
            // to the right are allowed. The sheet text is trimmed in text() and the expected text
            // is trimmed here, so a heading of " Name " matches "name".
            if (!text(headerRow.getCell(c), formatter).equalsIgnoreCase(headers.get(c).trim())) {
                throw new UnreadableSheetException("Column " + (c + 1) + " should be headed '" + headers.get(c) + "'");
            }
        }
    }

    private static String text(Cell cell, DataFormatter formatter) {
        // DataFormatter returns the text as the cell's format displays it; for example, a date
        // cell gives its formatted date rather than its serial number.
        return cell == null ? "" : formatter.formatCellValue(cell).trim();
    }
}
