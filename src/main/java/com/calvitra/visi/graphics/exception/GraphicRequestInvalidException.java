/*
 * Unchecked base of the invalid-request errors; extending IllegalArgumentException lets generic
 * argument handlers catch it.
 */
package com.calvitra.visi.graphics.exception;

/**
 * The author's request cannot be drawn.
 */
public class GraphicRequestInvalidException extends IllegalArgumentException {

    public GraphicRequestInvalidException(String message) {
        super(message);
    }
}
