/*
 * Error body of the outline endpoints: the machine-readable code, the user message and optional
 * details.
 */
package com.calvitra.proposaloutline.dto;

import com.calvitra.proposaloutline.exception.OutlineErrorCode;

public record OutlineErrorResponse(String errorCode, String message, String details) {

    /** The body for an error code, with the code's user message and no details. */
    public static OutlineErrorResponse from(OutlineErrorCode code) {
        return new OutlineErrorResponse(code.getCode(), code.getUserMessage(), null);
    }
}
