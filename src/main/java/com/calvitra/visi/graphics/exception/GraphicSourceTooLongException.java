/*
 * Request error for overlong source text, caught by handlers of GraphicRequestInvalidException or
 * IllegalArgumentException.
 */
package com.calvitra.visi.graphics.exception;

/**
 * The source text is too long.
 */
public class GraphicSourceTooLongException extends GraphicRequestInvalidException {

    public GraphicSourceTooLongException(String message) {
        super(message);
    }
}
