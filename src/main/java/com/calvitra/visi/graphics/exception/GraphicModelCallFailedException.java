/*
 * Unchecked wrapper for a failed graphic model call that pairs the cause with one of two fixed
 * user-facing texts, kept apart from the generic exception message. The public constructor picks
 * the diagram text and the illustration factory picks the illustration text. The private
 * constructor stops callers from supplying any other text.
 */
package com.calvitra.visi.graphics.exception;

import lombok.Getter;

/**
 * The graphic model call failed. Carries a fixed user-facing message chosen by what was being drawn.
 */
public class GraphicModelCallFailedException extends RuntimeException {

    public static final String DIAGRAM_FAILED_MESSAGE = "Visi couldn't create the diagram. Try again.";
    public static final String ILLUSTRATION_FAILED_MESSAGE = "Visi couldn't create the illustration. Try again.";

    @Getter
    private final String userMessage;

    public GraphicModelCallFailedException(RuntimeException cause) {
        this(DIAGRAM_FAILED_MESSAGE, cause);
    }

    private GraphicModelCallFailedException(String userMessage, Throwable cause) {
        super("The graphic model call failed.", cause);
        this.userMessage = userMessage;
    }

    /** Builds the failure for an illustration turn. */
    public static GraphicModelCallFailedException illustration(Throwable cause) {
        return new GraphicModelCallFailedException(ILLUSTRATION_FAILED_MESSAGE, cause);
    }
}
