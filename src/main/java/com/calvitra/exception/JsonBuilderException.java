/*
 * Raised when stored JSON cannot be parsed or a JSON response cannot be built.
 */
package com.calvitra.exception;

public class JsonBuilderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JsonBuilderException(String message) {
        super(message);
    }
}
