/*
 * Nothing to return for the request; controller advice answers 204.
 */
package com.calvitra.exception;

public class GenericNoContentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GenericNoContentException() {
        super();
    }
}
