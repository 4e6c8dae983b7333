/*
 * Unchecked exception carrying a VisiChatErrorCode beside its message. The public no-argument form
 * defaults to AI_DISABLED, and subclasses supply their own message and code through the protected
 * constructor.
 */
package com.calvitra.visi.exception;

/**
 * Thrown when the Visi Chat feature cannot be offered for a request.
 */
public class VisiUnavailableException extends RuntimeException {

    private final VisiChatErrorCode errorCode;

    public VisiUnavailableException() {
        this("Visi Chat is not offered for this request", VisiChatErrorCode.AI_DISABLED);
    }

    protected VisiUnavailableException(String message, VisiChatErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public VisiChatErrorCode getErrorCode() {
        return errorCode;
    }
}
