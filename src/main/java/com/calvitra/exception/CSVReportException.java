/*
 * Raised when a CSV export or import cannot be produced or read (for example malformed CSV text).
 */
package com.calvitra.exception;

public class CSVReportException extends Exception {

    private static final long serialVersionUID = 1L;

    public CSVReportException(String message) {
        super(message);
    }
}
