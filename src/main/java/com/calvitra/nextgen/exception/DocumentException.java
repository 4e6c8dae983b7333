/*
 * Checked base for failures on nextgen documents; the message is shown to the caller.
 */
package com.calvitra.nextgen.exception;

public class DocumentException extends Exception {
    public DocumentException(String message) {
        super(message);
    }

    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
