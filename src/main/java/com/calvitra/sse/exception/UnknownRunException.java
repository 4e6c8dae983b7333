/*
 * Signals that no run has the given identity; the caller writes the message.
 */
package com.calvitra.sse.exception;

/** No run with the given identity exists. */
public class UnknownRunException extends SseFlowException {

    public UnknownRunException(final String message) {
        super(message);
    }
}
