/*
 * A classified outline failure: the durable error code stored on the outline and the message
 * shown to the user.
 */
package com.calvitra.proposaloutline.exception;

public record OutlineFailure(OutlineErrorCode errorCode, String userMessage) {

    /** The failure with the code's own user message. */
    public static OutlineFailure of(OutlineErrorCode errorCode) {
        return new OutlineFailure(errorCode, errorCode.getUserMessage());
    }
}
