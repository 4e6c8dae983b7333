package com.calvitra.docx.exception;

/** An expected child element is missing from a Word document. */
public class ChildNotFoundException extends RuntimeException {

    public ChildNotFoundException(String message) {
        super(message);
    }
}
