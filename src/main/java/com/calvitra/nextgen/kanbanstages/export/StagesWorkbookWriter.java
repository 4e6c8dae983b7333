/*
 * Produces the bytes of a one-sheet stages workbook: StagesSheetLayout supplies the header row,
 * StagesExportRows supplies the data rows, and TabularSheetWriter writes them before the whole
 * workbook is serialised into an in-memory buffer.
 */
package com.calvitra.nextgen.kanbanstages.export;

import com.calvitra.common.VTStreamingWorkbook;
import com.calvitra.common.excel.SheetStyles;
import com.calvitra.common.excel.TabularSheetWriter;
import com.calvitra.nextgen.kanbanstages.dto.StageDTO;
import com.calvitra.nextgen.kanbanstages.exception.StagesExportException;
import com.calvitra.nextgen.kanbanstages.sheet.StagesSheetLayout;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.springframework.stereotype.Component;

/** Writes the stages workbook through a streaming workbook. */
@Component
public class StagesWorkbookWriter {

    /** Rows the streaming workbook keeps in memory. */
    private static final int ROW_ACCESS_WINDOW = 100;

    /**
     * @throws StagesExportException if the workbook cannot be produced
     */
    public byte[] write(String sheetName, List<? extends StageDTO> stages) throws StagesExportException {
        VTStreamingWorkbook workbook = new VTStreamingWorkbook(null, ROW_ACCESS_WINDOW, false, false);
        try {
            TabularSheetWriter writer = new TabularSheetWriter(
                            workbook.createSheet(sheetName), new SheetStyles(workbook), StagesSheetLayout.HEADERS)
                    .wrapColumn(5);
            // Rows reach the writer in order as a consumer, and finish is called after the last
            // row and before workbook.write, so the sheet is completed before the workbook is
            // serialised.
            StagesExportRows.from(stages).forEach(writer);
            writer.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new StagesExportException("Failed to write stages Excel workbook", e);
        } finally {
            // The workbook is closed whether writing succeeded or failed.
            workbook.close(workbook);
        }
    }
}
