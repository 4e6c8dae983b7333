/*
 * An uploaded file was refused by the virus scan (infected, or the scan could not be completed).
 * Unchecked, so upload paths stop at once; GenericControllerAdvisor answers 422 with the message.
 */
package com.calvitra.security.exception;

public class VirusScanException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public VirusScanException(String message) {
        super(message);
    }

    public VirusScanException(String message, Throwable cause) {
        super(message, cause);
    }
}
