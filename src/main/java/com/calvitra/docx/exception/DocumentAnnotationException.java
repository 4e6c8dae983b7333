package com.calvitra.docx.exception;

/** A document could not be annotated with its analysis. */
public class DocumentAnnotationException extends RuntimeException {

    public DocumentAnnotationException(String message) {
        super(message);
    }

    public DocumentAnnotationException(String message, Throwable cause) {
        super(message, cause);
    }
}
