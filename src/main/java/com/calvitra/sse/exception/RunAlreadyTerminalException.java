/*
 * Refuses an append-type operation on a run that has already ended; the caller writes the message.
 */
package com.calvitra.sse.exception;

/** Append-forbidden operation invoked after terminal. */
public class RunAlreadyTerminalException extends SseFlowException {

    public RunAlreadyTerminalException(final String message) {
        super(message);
    }
}
