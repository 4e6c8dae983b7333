/*
 * Unchecked exception for a missing GenAI model; OutlineFailureClassifier finds it anywhere in a
 * cause chain and reports GENAI_DISABLED.
 */
package com.calvitra.proposaloutline.exception;

/**
 * Signals that the system cannot generate an outline because no GenAI model is configured. Its message
 * is the {@link OutlineErrorCode#GENAI_DISABLED} user message.
 */
public class OutlineNotConfiguredException extends RuntimeException {

    public OutlineNotConfiguredException() {
        super(OutlineErrorCode.GENAI_DISABLED.getUserMessage());
    }
}
