/*
 * Checked exception holding only a message, so callers must handle or declare it.
 */
package com.calvitra.nextgen.exception;

public class ProfileSaveInProgressException extends Exception {

    public ProfileSaveInProgressException(String message) {
        super(message);
    }
}
