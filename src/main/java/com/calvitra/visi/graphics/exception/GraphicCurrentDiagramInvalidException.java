/*
 * Unchecked error for an unreadable current diagram; through its parent it is also an
 * IllegalArgumentException.
 */
package com.calvitra.visi.graphics.exception;

/**
 * The request supplied a current diagram that could not be read.
 */
public class GraphicCurrentDiagramInvalidException extends GraphicRequestInvalidException {

    public GraphicCurrentDiagramInvalidException(String message) {
        super(message);
    }
}
