package com.calvitra.docx.exception;

/** A Word report could not be written. */
public class WordReportException extends Exception {

    public WordReportException(String message) {
        super(message);
    }

    public WordReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
