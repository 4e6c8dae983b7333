package com.calvitra.docx.exception;

/** A Word document could not be read for a report. */
public class DocumentParseException extends RuntimeException {

    public DocumentParseException() {
        super("The document could not be read.");
    }

    public DocumentParseException(String message) {
        super(message);
    }

    public DocumentParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
