/*
 * Thrown when a resume cursor is known but tied to another run; the message quotes the cursor.
 */
package com.calvitra.sse.exception;

/** A supplied resume cursor exists but belongs to a different run. */
public class CursorScopeMismatchException extends SseFlowException {

    public CursorScopeMismatchException(final String cursor) {
        super("Resume cursor '" + cursor + "' belongs to a different run");
    }
}
