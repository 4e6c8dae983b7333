/*
 * Converts an Excel 97-2003 (OLE2) workbook into the emitter's sheet and row callbacks. read opens
 * the file read-only, builds one formatter from the workbook's 1904 date flag, and walks the
 * visible sheets in workbook order. For each sheet, readSheet first scans for rows that hold data
 * so merged regions can be limited to them. It then emits startSheet, one call per physical row,
 * and endSheet. Rows and columns hidden outside an outline group get special handling, and formula
 * cells are shown from their cached results.
 */
package com.calvitra.retrieval.excel;

import com.calvitra.retrieval.MalformedDocumentConversionException;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.NotOLE2FileException;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;

/** Reads legacy Excel 97-2003 workbooks into normalized sheet records. */
final class XlsWorkbookReader {

    void read(File workbookFile, ExcelRecordEmitter emitter) throws IOException {
        try (POIFSFileSystem fileSystem = new POIFSFileSystem(workbookFile, true);
                HSSFWorkbook workbook = new HSSFWorkbook(fileSystem.getRoot(), true)) {
            DataFormatter formatter = new WorkbookDateFormatter(
                    workbook.getInternalWorkbook().isUsing1904DateWindowing());
            // Hidden and very hidden sheets are skipped entirely, so the emitter never gets a
            // startSheet or endSheet for them.
            for (int index = 0; index < workbook.getNumberOfSheets(); index++) {
                if (!workbook.isSheetHidden(index) && !workbook.isSheetVeryHidden(index)) {
                    readSheet(workbook.getSheetAt(index), formatter, emitter);
                }
            }
        } catch (OfficeXmlFileException | NotOLE2FileException formatMismatch) {
            // A file that is not an OLE2 workbook is reported as a malformed document.
            throw new MalformedDocumentConversionException(
                    "Not a readable Excel 97-2003 workbook: " + workbookFile.getName(), formatMismatch);
        }
    }

    private static void readSheet(HSSFSheet sheet, DataFormatter formatter, ExcelRecordEmitter emitter)
            throws IOException {
        // This separate pass over every row runs before startSheet, so the merge information
        // handed to startSheet already knows which rows hold data.
        ExcelMerges merges = ExcelMerges.overDataRows(
                sheet.getMergedRegions(), rowsWithData(sheet, formatter));
        // No table ranges are passed for these sheets; only merged regions are.
        ExcelEmissionFailure.emit(() -> emitter.startSheet(sheet.getSheetName(), List.of(), merges));
        // Record 157 (0x9D) is the sheet's AUTOFILTERINFO record.
        boolean filterHidesRows = sheet.getSheet().findFirstRecordBySid(
                (short) 157) != null;

        for (Row row : sheet) {
            ExcelRow record = new ExcelRow(row.getRowNum(), cells(sheet, row, formatter));
            // Hidden rows that are blank still go through row, so hiddenRow only receives rows
            // with at least one kept value.
            if (isHidden(row, filterHidesRows) && !record.isBlank()) {
                ExcelEmissionFailure.emit(() -> emitter.hiddenRow(record));
            } else {
                ExcelEmissionFailure.emit(() -> emitter.row(record));
            }
        }
        ExcelEmissionFailure.emit(emitter::endSheet);
    }

    /**
     * Marks a row index when the row keeps at least one value under the same rules as cells, so
     * formulas use their cached results and hidden columns at outline level 0 are skipped.
     */
    private static BitSet rowsWithData(HSSFSheet sheet, DataFormatter formatter) {
        BitSet rows = new BitSet();
        for (Row row : sheet) {
            if (!cells(sheet, row, formatter).isEmpty()) {
                rows.set(row.getRowNum());
            }
        }
        return rows;
    }

    private static boolean isHidden(Row row, boolean filterHidesRows) {
        // A zero-height row counts as hidden only when the sheet has no autofilter record and the
        // row has outline level 0. Rows hidden by a filter or by a collapsed group are emitted as
        // ordinary rows.
        return row.getZeroHeight() && !filterHidesRows && row.getOutlineLevel() == 0;
    }

    private static SortedMap<Integer, String> cells(HSSFSheet sheet, Row row,
                                                    DataFormatter formatter) {
        SortedMap<Integer, String> cells = new TreeMap<>();
        for (Cell cell : row) {
            // Hidden columns at outline level 0 are dropped, while hidden columns inside an
            // outline group are kept.
            if (sheet.isColumnHidden(cell.getColumnIndex())
                    && sheet.getColumnOutlineLevel(cell.getColumnIndex()) == 0) {
                continue;
            }
            // Values are trimmed and empty results are left out, so the map holds only columns
            // with visible text, in ascending column order.
            String value = format(cell, formatter).trim();
            if (!value.isEmpty()) {
                cells.put(cell.getColumnIndex(), value);
            }
        }
        return cells;
    }

    private static String format(Cell cell, DataFormatter formatter) {
        if (cell.getCellType() != CellType.FORMULA) {
            return formatter.formatCellValue(cell);
        }
        // Formula cells use the result Excel cached and are never recalculated. For example, a
        // cached boolean true becomes "TRUE", and a cached error yields the empty string, which
        // cells then drops.
        return switch (cell.getCachedFormulaResultType()) {
            case NUMERIC -> formatter.formatRawCellContents(cell.getNumericCellValue(),
                    cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString());
            case STRING -> cell.getStringCellValue();
            case BOOLEAN -> String.valueOf(cell.getBooleanCellValue()).toUpperCase(Locale.ROOT);
            default -> "";
        };
    }
}
