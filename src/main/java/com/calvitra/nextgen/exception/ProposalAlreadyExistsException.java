/*
 * Checked exception for starting a second proposal from the same opportunity.
 */
package com.calvitra.nextgen.exception;

public class ProposalAlreadyExistsException extends Exception {
    public ProposalAlreadyExistsException(String message) {
        super(message);
    }
}
