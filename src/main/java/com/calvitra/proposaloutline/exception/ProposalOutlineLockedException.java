/*
 * Checked exception raised when an outline is held under another user's edit lock, or a lock
 * operation cannot be done; the controller advice answers 423 Locked with its message.
 */
package com.calvitra.proposaloutline.exception;

public class ProposalOutlineLockedException extends Exception {

    public ProposalOutlineLockedException(String message) {
        super(message);
    }
}
