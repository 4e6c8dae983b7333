/*
 * Unchecked error for bad clarification answers; it subclasses GraphicRequestInvalidException, so
 * handlers for invalid requests catch it too.
 */
package com.calvitra.visi.graphics.exception;

/**
 * The request sent clarification answers that are not valid for the pending questions.
 */
public class GraphicClarificationAnswersInvalidException extends GraphicRequestInvalidException {

    public GraphicClarificationAnswersInvalidException(String message) {
        super(message);
    }
}
