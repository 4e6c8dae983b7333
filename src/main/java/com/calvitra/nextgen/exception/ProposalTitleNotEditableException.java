/*
 * Unchecked exception whose message names the proposal id whose title may not be edited.
 */
package com.calvitra.nextgen.exception;

public class ProposalTitleNotEditableException extends RuntimeException {

    public ProposalTitleNotEditableException(int proposalId) {
        super("Title of proposal " + proposalId + " cannot be edited for its proposal type");
    }
}
