package com.calvitra.documenttemplate.exception;

/** A document template file is not acceptable. */
public class DocumentTemplateValidationException extends RuntimeException {

    public DocumentTemplateValidationException(String message) {
        super(message);
    }

    public DocumentTemplateValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
