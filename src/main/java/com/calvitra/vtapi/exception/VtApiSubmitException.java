package com.calvitra.vtapi.exception;

/**
 * A submit or poll request could not be completed (transport failure, error status or empty body).
 */
public class VtApiSubmitException extends VtApiException {

    public VtApiSubmitException(String message) {
        super(message);
    }

    public VtApiSubmitException(String message, Throwable cause) {
        super(message, cause);
    }
}
