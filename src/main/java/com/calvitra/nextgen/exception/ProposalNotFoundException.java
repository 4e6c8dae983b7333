/*
 * Checked exception for a proposal that does not exist in the workspace.
 */
package com.calvitra.nextgen.exception;

public class ProposalNotFoundException extends Exception {
    public ProposalNotFoundException(String message) {
        super(message);
    }
}
