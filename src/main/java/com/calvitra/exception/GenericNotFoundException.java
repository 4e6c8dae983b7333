/*
 * The requested item does not exist; controller advice answers 404 with the message.
 */
package com.calvitra.exception;

public class GenericNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GenericNotFoundException(String message) {
        super(message);
    }
}
