/*
 * Unchecked base for refusals, storing the given text as the exception message.
 */
package com.calvitra.visi.writer.exception;

public abstract class VisiWriterRefusalException extends RuntimeException {

    protected VisiWriterRefusalException(String visibleMessage) {
        super(visibleMessage);
    }
}
