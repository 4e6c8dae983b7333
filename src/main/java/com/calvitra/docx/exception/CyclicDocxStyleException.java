package com.calvitra.docx.exception;

/** The styles of a Word document are based on each other in a cycle. */
public class CyclicDocxStyleException extends Exception {

    public CyclicDocxStyleException(String message) {
        super(message);
    }
}
