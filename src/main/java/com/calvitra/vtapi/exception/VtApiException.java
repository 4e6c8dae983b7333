package com.calvitra.vtapi.exception;

/**
 * Base checked exception for every failure talking to the VT API.
 */
public class VtApiException extends Exception {

    public VtApiException(String message) {
        super(message);
    }

    public VtApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
