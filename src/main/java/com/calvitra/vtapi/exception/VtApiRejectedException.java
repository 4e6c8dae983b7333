/*
 * Exception subtype for rejected content; the message and cause are passed unchanged to the
 * VtApiException constructor.
 */
package com.calvitra.vtapi.exception;

/**
 * A deliberate rejection of the submitted content, carrying a message meant to be
 * shown back to the caller.
 */
public class VtApiRejectedException extends VtApiException {

    public VtApiRejectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
