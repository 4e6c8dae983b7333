package com.calvitra.styleguide.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.styleguide.exception.StyleGuideErrorCode;

/**
 * Error body of the style guide and term list API: the stable code, the user-facing message and,
 * where known, a detail such as the missing id or the user holding a lock.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record StyleGuideErrorResponse(String code, String message, String detail) {

    public static StyleGuideErrorResponse from(StyleGuideErrorCode errorCode) {
        return from(errorCode, null);
    }

    public static StyleGuideErrorResponse from(StyleGuideErrorCode errorCode, String detail) {
        if (errorCode == null) {
            return new StyleGuideErrorResponse(null, null, detail);
        }
        return new StyleGuideErrorResponse(errorCode.name(), errorCode.getUserMessage(), detail);
    }
}
