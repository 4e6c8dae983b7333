/*
 * Checked exception that wraps an underlying cause together with a message.
 */
package com.calvitra.nextgen.exception;

public class OpportunitySearchExportException extends Exception {
    public OpportunitySearchExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
