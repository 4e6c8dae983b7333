/*
 * Turns an uploaded workbook into imported stages. It checks the file name, reads the rows against
 * StagesSheetLayout.HEADERS through the shared sheet reader, and passes them to
 * StagesImportParser. Failures from the name check and from reading both become an unreadable
 * error, while the parser's own failures pass through unchanged. The caller therefore only has to
 * handle StagesImportException.
 */
package com.calvitra.nextgen.kanbanstages.stagesimport;

import com.calvitra.common.excel.SheetRow;
import com.calvitra.common.excel.TabularSheetReader;
import com.calvitra.common.excel.UnreadableSheetException;
import com.calvitra.nextgen.kanbanstages.exception.StagesImportException;
import com.calvitra.nextgen.kanbanstages.sheet.StagesSheetLayout;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Reads a stages workbook upload into the stages it describes. The workbook is
 * one row per question (see {@link StagesSheetLayout}); how those rows become
 * stages is {@link StagesImportParser}'s business.
 */
@Component
public class StagesWorkbookReader {

    private static final String XLSX_EXTENSION = ".xlsx";

    /**
     * Reads the workbook, or explains to the admin why it could not be
     * imported. Only an {@code .xlsx} can be read; a corrupt file is reported
     * as unreadable rather than as having no stages.
     *
     * @throws StagesImportException when the upload cannot be read, holds no
     *     stages, or has rows that cannot be imported
     */
    public List<ImportedStage> read(MultipartFile upload) throws StagesImportException {
        // Only the name is checked here, before any bytes are read; a file that is not really a
        // workbook fails later in readRows.
        if (!hasXlsxName(upload)) {
            throw StagesImportException.unreadable();
        }
        return StagesImportParser.parse(readRows(upload));
    }

    private static boolean hasXlsxName(MultipartFile upload) {
        var fileName = upload.getOriginalFilename();
        // Case is ignored, so "Stages.XLSX" passes; a missing file name is rejected.
        return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(XLSX_EXTENSION);
    }

    private static List<SheetRow> readRows(MultipartFile upload) throws StagesImportException {
        try {
            return TabularSheetReader.read(upload.getInputStream(), StagesSheetLayout.HEADERS);
        } catch (UnreadableSheetException | IOException unreadable) {
            // Read failures are wrapped with their cause, so a corrupt file surfaces as
            // UNREADABLE_FILE and never reaches the parser's NO_STAGES check.
            throw StagesImportException.unreadable(unreadable);
        }
    }
}
