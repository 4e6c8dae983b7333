/*
 * Checked exception for a document another user is editing.
 */
package com.calvitra.nextgen.exception;

public class DocumentLockedException extends LockedException {
    public DocumentLockedException(String message) {
        super(message);
    }
}
