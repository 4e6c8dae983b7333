package com.calvitra.docset;

/** Term instances of a document could not be generated. */
public class TermInstanceGenerationException extends Exception {

    public TermInstanceGenerationException(String message) {
        super(message);
    }

    public TermInstanceGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
