package com.calvitra.analysis.exception;

/** The NLP service gave no usable result for a document, so its analysis cannot go on. */
public class NlpUnavailableException extends Exception {

    public NlpUnavailableException(String message) {
        super(message);
    }
}
