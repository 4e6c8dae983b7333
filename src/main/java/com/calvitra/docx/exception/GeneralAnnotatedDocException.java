package com.calvitra.docx.exception;

/** An annotated document could not be produced for a reason the user cannot act on. */
public class GeneralAnnotatedDocException extends Exception {

    public GeneralAnnotatedDocException() {
        super("The annotated document could not be created.");
    }

    public GeneralAnnotatedDocException(String message, Throwable cause) {
        super(message, cause);
    }
}
