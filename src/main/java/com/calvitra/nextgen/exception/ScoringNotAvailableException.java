/*
 * Unchecked exception for scoring data (scan result or style guide) that is not available yet.
 */
package com.calvitra.nextgen.exception;

public class ScoringNotAvailableException extends RuntimeException {
    public ScoringNotAvailableException(String message) {
        super(message);
    }
}
