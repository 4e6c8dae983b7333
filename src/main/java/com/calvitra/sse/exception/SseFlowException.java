/*
 * Unchecked base for sse-flow refusals; both constructors are protected, so only subclasses create
 * instances, optionally with a cause.
 */
package com.calvitra.sse.exception;

/**
 * Explicit, machine-checkable refusal from the sse-flow model surface.
 */
public class SseFlowException extends RuntimeException {

    protected SseFlowException(final String message) {
        super(message);
    }

    protected SseFlowException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
