/*
 * This is a checked exception, unlike the request errors, so callers must catch or declare
 * unusable model output.
 */
package com.calvitra.visi.graphics.exception;

/**
 * The model produced nothing usable.
 */
public class GraphicOutputInvalidException extends Exception {

    public GraphicOutputInvalidException(String message) {
        super(message);
    }
}
