/*
 * Checked exception that carries whatever failure stopped the stages workbook from being produced,
 * as its cause.
 */
package com.calvitra.nextgen.kanbanstages.exception;

/** Thrown when the stages workbook cannot be produced. */
public class StagesExportException extends Exception {

    public StagesExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
