/*
 * Checked exception for an opportunity (or search record) that does not exist in the workspace.
 */
package com.calvitra.nextgen.exception;

public class OpportunityNotFoundException extends Exception {
    public OpportunityNotFoundException(String message) {
        super(message);
    }
}
