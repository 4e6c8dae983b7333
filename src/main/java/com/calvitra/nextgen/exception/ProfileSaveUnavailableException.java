/*
 * Checked exception built either from a message alone or from a message plus its underlying cause.
 */
package com.calvitra.nextgen.exception;

public class ProfileSaveUnavailableException extends Exception {
    public ProfileSaveUnavailableException(String message) {
        super(message);
    }

    public ProfileSaveUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
