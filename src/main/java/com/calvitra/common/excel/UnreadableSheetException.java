/*
 * An uploaded workbook cannot be used: it is not a readable .xlsx file, it has no sheet, or its
 * header row is not the expected one.
 */
package com.calvitra.common.excel;

public class UnreadableSheetException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnreadableSheetException(String message) {
        super(message);
    }

    public UnreadableSheetException(String message, Throwable cause) {
        super(message, cause);
    }
}
