package com.calvitra.docx.exception;

/** The styles of a Word document are based on each other in a cycle. */
public class CyclicDocxStyleException extends org.docx4j.openpackaging.exceptions.Docx4JException {

    public CyclicDocxStyleException(String message) {
        super(message);
    }
}
