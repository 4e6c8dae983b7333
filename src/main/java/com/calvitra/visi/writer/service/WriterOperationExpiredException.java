/*
 * Thrown by the budget checks, and placed into FAILED or UNKNOWN results by the transaction
 * runner.
 */
package com.calvitra.visi.writer.service;

/** A chat-history operation ran out of its time budget before it could commit. */
public class WriterOperationExpiredException extends RuntimeException {

    public WriterOperationExpiredException() {
        super("The chat history operation ran out of time");
    }
}
