package com.calvitra.analysis.parser.exception;

/** A document could not be parsed. Unchecked, so parsers can throw it from parse. */
public class DocumentParseException extends RuntimeException {

    public DocumentParseException(String message) {
        super(message);
    }

    public DocumentParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
