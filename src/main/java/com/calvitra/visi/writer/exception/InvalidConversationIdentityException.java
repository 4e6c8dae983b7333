/*
 * Refusal whose message comes from the caller, unlike the sibling refusals with fixed text.
 */
package com.calvitra.visi.writer.exception;

public class InvalidConversationIdentityException extends VisiWriterRefusalException {

    public static final String ERROR_CODE = "INVALID_CONVERSATION_IDENTITY";

    public InvalidConversationIdentityException(String visibleMessage) {
        super(visibleMessage);
    }
}
