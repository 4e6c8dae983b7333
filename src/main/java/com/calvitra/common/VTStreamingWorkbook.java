/*
 * A streaming (SXSSF) Excel workbook: only a window of recent rows per sheet stays in memory,
 * older rows go to temporary files, so large exports do not need to fit in memory. close(...)
 * closes the workbook and always removes its temporary files, even when closing fails.
 */
package com.calvitra.common;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@Slf4j
public class VTStreamingWorkbook extends SXSSFWorkbook {

    /**
     * @param template             workbook whose sheets and styles to start from, or null
     * @param rowAccessWindowSize  rows kept in memory per sheet
     * @param compressTmpFiles     whether the temporary files are gzip-compressed
     * @param useSharedStringsTable whether text goes to a shared strings table (needed for rich text)
     */
    public VTStreamingWorkbook(XSSFWorkbook template, int rowAccessWindowSize, boolean compressTmpFiles,
                               boolean useSharedStringsTable) {
        super(template, rowAccessWindowSize, compressTmpFiles, useSharedStringsTable);
    }

    /** Closes the given workbook and deletes its temporary files; failures are only logged. */
    public void close(SXSSFWorkbook workbook) {
        try {
            workbook.close();
        } catch (IOException e) {
            log.warn("Could not close the streaming workbook: {}", e.getMessage());
        } finally {
            workbook.dispose();
        }
    }
}
