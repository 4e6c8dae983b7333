/*
 * Unchecked exception for an outline, requirement or outline resource that does not exist in the
 * caller's workspace; the controller advice answers 404 with its message.
 */
package com.calvitra.proposaloutline.exception;

public class OutlineNotFoundException extends RuntimeException {

    public OutlineNotFoundException(String message) {
        super(message);
    }
}
