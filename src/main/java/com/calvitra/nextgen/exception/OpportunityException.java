/*
 * Checked exception for opportunity operations that cannot be done, with an optional cause.
 */
package com.calvitra.nextgen.exception;

public class OpportunityException extends Exception {
    public OpportunityException(String message) {
        super(message);
    }

    public OpportunityException(String message, Throwable cause) {
        super(message, cause);
    }
}
