/*
 * Raised when the user already has a collection being created, so a second one is refused instead of queued.
 */
package com.calvitra.exception;

public class DocumentQueueLockException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DocumentQueueLockException(String message) {
        super(message);
    }
}
