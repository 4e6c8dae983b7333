/*
 * Rejects a resume cursor that is malformed or unknown, quoting the cursor in the message.
 */
package com.calvitra.sse.exception;

/** Cursor format malformed or unknown. */
public class InvalidCursorException extends SseFlowException {

    public InvalidCursorException(final String cursor) {
        super("Unknown or malformed resume cursor '" + cursor + "'");
    }
}
