/*
 * Refusal whose no-argument constructor always uses the fixed USER_MESSAGE, so every instance
 * carries identical text.
 */
package com.calvitra.visi.writer.exception;

/**
 * Safe, user-facing reason for write refusal when the addressed conversation is unavailable.
 */
public class WriterConversationUnavailableException extends VisiWriterRefusalException {

    /**
     * Static constant only; the constructor does not store it in the exception instance.
     */
    public static final String ERROR_CODE = "CONVERSATION_UNAVAILABLE";
    public static final String USER_MESSAGE = "This chat is no longer available.";

    public WriterConversationUnavailableException() {
        super(USER_MESSAGE);
    }
}
