/*
 * Checked base for failures on reports; the message is shown to the caller.
 */
package com.calvitra.nextgen.exception;

public class ReportException extends Exception {
    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
