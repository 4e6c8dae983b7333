/*
 * Checked exception for an item (report, document, settings list) locked by another user, or not locked by the caller when it must be.
 */
package com.calvitra.nextgen.exception;

public class LockedException extends Exception {
    public LockedException(String message) {
        super(message);
    }
}
