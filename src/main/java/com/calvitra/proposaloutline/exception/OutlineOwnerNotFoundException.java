/*
 * Unchecked exception for an outline owner (proposal, misc analysis) that does not exist or is not
 * in the caller's workspace; answered 404 with OWNER_NOT_FOUND.
 */
package com.calvitra.proposaloutline.exception;

public class OutlineOwnerNotFoundException extends RuntimeException {

    public OutlineOwnerNotFoundException(String message) {
        super(message);
    }
}
