/*
 * Unchecked exception for a shredding Excel workbook that could not be written.
 */
package com.calvitra.nextgen.exception;

public class ShreddingExcelExportException extends RuntimeException {
    public ShreddingExcelExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
