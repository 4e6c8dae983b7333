/*
 * Refuses a flowType that has no registered SSE flow, quoting the requested name in the message.
 */
package com.calvitra.sse.exception;

/** The caller named a {@code flowType} with no SSE flow registered for it. */
public class UnknownFlowTypeException extends SseFlowException {

    public UnknownFlowTypeException(final String flowType) {
        super("No SSE flow is registered for type '" + flowType + "'");
    }
}
