/*
 * Checked exception holding only a message, so callers must handle or declare it.
 */
package com.calvitra.nextgen.exception;

public class OpportunitySearchExportValidationException extends Exception {
    public OpportunitySearchExportValidationException(String message) {
        super(message);
    }
}
