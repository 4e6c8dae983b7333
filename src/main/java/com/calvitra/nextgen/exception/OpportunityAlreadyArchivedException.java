/*
 * Checked exception for archiving an opportunity that is already archived.
 */
package com.calvitra.nextgen.exception;

public class OpportunityAlreadyArchivedException extends Exception {
    public OpportunityAlreadyArchivedException(int opportunityId) {
        super("Opportunity " + opportunityId + " is already archived");
    }
}
