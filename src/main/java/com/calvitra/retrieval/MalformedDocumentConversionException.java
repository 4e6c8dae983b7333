/*
 * Signals that a document failed to parse as its declared format; the constructors allow reporting
 * with or without an underlying cause.
 */
package com.calvitra.retrieval;

/**
 * The document could not be parsed as its declared format.
 */
public class MalformedDocumentConversionException extends RetrievalConversionException {

    public MalformedDocumentConversionException(String message) {
        super(message);
    }

    public MalformedDocumentConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
