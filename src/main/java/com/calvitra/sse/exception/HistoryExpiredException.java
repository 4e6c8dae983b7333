/*
 * Signals that the history needed to resume is gone; the caller supplies the whole message.
 */
package com.calvitra.sse.exception;

/** The history needed to resume is no longer available. */
public class HistoryExpiredException extends SseFlowException {

    public HistoryExpiredException(final String message) {
        super(message);
    }
}
