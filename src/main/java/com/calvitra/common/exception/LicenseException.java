/*
 * Raised when the product licence cannot be read or does not allow the operation (for example a second licence set-up).
 */
package com.calvitra.common.exception;

public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
