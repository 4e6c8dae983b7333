/*
 * Checked exception for restoring or editing the archive reason of a proposal that is not archived.
 */
package com.calvitra.nextgen.exception;

public class ProposalNotArchivedException extends Exception {
    public ProposalNotArchivedException(int proposalId) {
        super("Proposal " + proposalId + " is not archived");
    }
}
