/*
 * Unchecked exception of the technical-alignment analysis.
 */
package com.calvitra.technicalalignment.exception;

/**
 * Adds no fields of its own and carries only a message and, optionally, the underlying cause.
 */
public class LlmResponseParsingException extends RuntimeException {

    public LlmResponseParsingException(String message) {
        super(message);
    }

    /**
     * Keeps the original failure as the cause, so its stack trace stays with this exception.
     */
    public LlmResponseParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
