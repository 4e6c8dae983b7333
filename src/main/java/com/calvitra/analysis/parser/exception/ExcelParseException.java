/*
 * Signals a failure while parsing a spreadsheet, keeping the underlying cause.
 */
package com.calvitra.analysis.parser.exception;

public class ExcelParseException extends DocumentParseException {

    public ExcelParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
