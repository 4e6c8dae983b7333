/*
 * Checked exception for restoring an opportunity that is not archived.
 */
package com.calvitra.nextgen.exception;

public class OpportunityNotArchivedException extends Exception {
    public OpportunityNotArchivedException(int opportunityId) {
        super("Opportunity " + opportunityId + " is not archived");
    }
}
