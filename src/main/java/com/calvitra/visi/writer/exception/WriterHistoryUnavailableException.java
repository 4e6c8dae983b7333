/*
 * Refusal with a fixed retry message and no cause attached, so only USER_MESSAGE reaches the
 * exception.
 */
package com.calvitra.visi.writer.exception;

/**
 * Safe, user-facing reason for temporary conversation-history contention.
 */
public class WriterHistoryUnavailableException extends VisiWriterRefusalException {

    /**
     * Static constant only; the constructor does not pass it to the superclass.
     */
    public static final String ERROR_CODE = "HISTORY_TEMPORARILY_UNAVAILABLE";
    public static final String USER_MESSAGE = "Chat history is busy right now. Please try again.";

    public WriterHistoryUnavailableException() {
        super(USER_MESSAGE);
    }
}
