/*
 * A request that cannot be served as sent; controller advice answers 400 with the message.
 */
package com.calvitra.exception;

public class GenericBadRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GenericBadRequestException(String message) {
        super(message);
    }
}
