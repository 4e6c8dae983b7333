/*
 * Builds a two-sheet streaming workbook. The Results sheet is filled by pulling rows from the
 * caller's RowSource through a TabularSheetWriter, and only then is the Export Details sheet
 * written, because its facts need the final row count. The workbook goes to a fresh temp file
 * under the reports directory, which is returned. Any failure deletes a partly written file and is
 * rethrown as one export exception, and the workbook is closed in every case.
 */
package com.calvitra.nextgen.service.opportunitysearch.export;

import com.calvitra.common.VTStreamingWorkbook;
import com.calvitra.common.excel.SheetCells;
import com.calvitra.common.excel.SheetStyles;
import com.calvitra.common.excel.TabularSheetWriter;
import com.calvitra.nextgen.exception.OpportunitySearchExportException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.stereotype.Component;

/**
 * Writes an opportunity-search export to disk, streaming rows so a large result set never
 * has to fit in memory. The caller supplies a row source for the results sheet and a function
 * that builds the export details from the written row count.
 */
@Component
public class OpportunitySearchWorkbookWriter {

	/**
	 * Results is created before Export Details, so it is the first tab in the file.
	 */
	static final String RESULTS_SHEET = "Results";
	static final String DETAILS_SHEET = "Export Details";

	/** Heading that separates the export facts (above) from the applied-filter lines (below). */
	static final String DETAILS_FILTERS_HEADING = "Search Terms and Filters";

	/**
	 * Rows kept in memory per sheet before they are flushed, keeping resident memory bounded.
	 */
	private static final int ROW_ACCESS_WINDOW = 500;

	/**
	 * Widest a column may size to, in characters.
	 */
	private static final int MAX_COLUMN_CHARS = 60;

	/**
	 * POI column widths are 1/256ths of a character.
	 */
	private static final int CHAR_WIDTH_UNITS = 256;

	/**
	 * The result grid's headers plus a single-pass source of its value rows.
	 */
	public record Results(List<String> headers, RowSource rows) {
	}

	/**
	 * Feeds the export rows into the supplied sink.
	 */
	@FunctionalInterface
	public interface RowSource {
		void forEachRow(Consumer<List<Object>> rowConsumer) throws SQLException;
	}

	/**
	 * Writes the two-sheet workbook and returns the file for the async job to serve. Any workbook
	 * failure throws OpportunitySearchExportException.
	 */
	public File write(Results results, IntFunction<List<OpportunitySearchExportFilter>> exportInfoForRowCount,
			List<OpportunitySearchExportFilter> filters)
			throws OpportunitySearchExportException {
		// Stays null until the file exists. A failure before then deletes nothing, since
		// deleteQuietly accepts null.
		File reportFile = null;
		// A streaming workbook, so rows are written as they are appended rather than all held in memory.
		VTStreamingWorkbook workbook = new VTStreamingWorkbook(null, ROW_ACCESS_WINDOW, false, false);
		try {
			SheetStyles styles = new SheetStyles(workbook);
			// The row source runs here, so every fetch, time-out and SQL error of the build
			// surfaces inside this try and is wrapped as an export exception.
			int rowCount = writeResults(workbook.createSheet(RESULTS_SHEET), results, styles);
			// The export facts are built only after the results sheet is complete, so the count
			// passed in is the number of rows actually written.
			writeDetails(workbook.createSheet(DETAILS_SHEET), exportInfoForRowCount.apply(rowCount), filters, styles);
			// The file is created only after both sheets are built, so a failed fetch or time-out
			// leaves no file on disk.
			reportFile = createReportFile();
			try (OutputStream os = new FileOutputStream(reportFile)) {
				workbook.write(os);
			}
			return reportFile;
		} catch (Exception e) {
			FileUtils.deleteQuietly(reportFile);
			throw new OpportunitySearchExportException("Failed to write opportunity search Excel workbook", e);
		}
		finally {
			workbook.close(workbook);
		}
	}

	private int writeResults(Sheet sheet, Results results, SheetStyles styles) throws SQLException {
		TabularSheetWriter rowWriter = new TabularSheetWriter(sheet, styles, results.headers());
		// The TabularSheetWriter is itself the row consumer, so each cell list from the source
		// becomes one sheet row as it arrives.
		results.rows().forEachRow(rowWriter);
		rowWriter.finish();
		return rowWriter.rowCount();
	}

	/**
	 * "Export Details" carries the export facts above a "Search Terms and Filters" section, each a
	 * bold label beside its value.
	 */
	private void writeDetails(Sheet sheet, List<OpportunitySearchExportFilter> exportInfo,
			List<OpportunitySearchExportFilter> filters, SheetStyles styles) {
		// With four export facts, rows 0 to 3 hold the facts, row 4 stays blank, row 5 holds the
		// heading and the filters start at row 6. With no filters, only the heading follows.
		int rowIndex = 0;
		for (OpportunitySearchExportFilter info : exportInfo) {
			writeDetailRow(sheet.createRow(rowIndex++), info, styles);
		}
		rowIndex++; // visually separate the filters section from the export facts
		SheetCells.write(sheet.createRow(rowIndex++).createCell(0), DETAILS_FILTERS_HEADING, styles.bold(), styles);
		for (OpportunitySearchExportFilter filter : filters) {
			writeDetailRow(sheet.createRow(rowIndex++), filter, styles);
		}
		// Fixed column widths: 30 characters for labels, 60 for values.
		sheet.setColumnWidth(0, 30 * CHAR_WIDTH_UNITS);
		sheet.setColumnWidth(1, 60 * CHAR_WIDTH_UNITS);
	}

	private void writeDetailRow(Row row, OpportunitySearchExportFilter detail, SheetStyles styles) {
		SheetCells.write(row.createCell(0), detail.label(), styles.bold(), styles);
		SheetCells.write(row.createCell(1), detail.value(), null, styles);
	}

	/** Creates an empty temp .xlsx file in the {@code reports} directory under the system temp dir. */
	private File createReportFile() throws IOException {
		// createDirectories does nothing if the directory already exists. createTempFile gives
		// each export a unique name, so concurrent exports do not overwrite each other's files.
		Path reportsPath = Path.of(System.getProperty("java.io.tmpdir"), "reports");
		Files.createDirectories(reportsPath);
		return File.createTempFile("OpportunitySearch", ".xlsx", reportsPath.toFile());
	}
}
