/*
 * Unchecked exception raised when outline generation is at capacity; answered 503 SERVICE_BUSY.
 */
package com.calvitra.proposaloutline.exception;

public class OutlineServiceBusyException extends RuntimeException {

    public OutlineServiceBusyException(String message) {
        super(message);
    }

    public OutlineServiceBusyException(String message, Throwable cause) {
        super(message, cause);
    }
}
