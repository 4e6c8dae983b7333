/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.calvitra.nextgen.exception;

public class OpportunitySearchExportTimeoutException extends RuntimeException {
    public OpportunitySearchExportTimeoutException(String message) {
        super(message);
    }
}
