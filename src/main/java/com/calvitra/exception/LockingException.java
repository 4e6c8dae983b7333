/*
 * Raised when an item cannot be locked, unlocked or changed because of its edit lock (held by someone else, or the edit session ended); advice answers 423.
 */
package com.calvitra.exception;

public class LockingException extends Exception {

    private static final long serialVersionUID = 1L;

    public LockingException(String message) {
        super(message);
    }
}
