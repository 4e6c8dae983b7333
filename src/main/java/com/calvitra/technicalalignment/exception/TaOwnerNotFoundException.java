/*
 * Unchecked exception of the technical-alignment analysis.
 */
package com.calvitra.technicalalignment.exception;

/**
 * Adds no fields of its own and carries only a message and, optionally, the underlying cause.
 */
public class TaOwnerNotFoundException extends RuntimeException {

    public TaOwnerNotFoundException(String message) {
        super(message);
    }

    /**
     * Keeps the original failure as the cause, so its stack trace stays attached.
     */
    public TaOwnerNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
