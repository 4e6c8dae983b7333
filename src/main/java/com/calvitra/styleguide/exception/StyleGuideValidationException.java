/*
 * Checked exception whose message is the error code's user text and whose getter returns the code
 * itself, so callers get both from one object.
 */
package com.calvitra.styleguide.exception;

import lombok.Getter;

/**
 * A style guide change was rejected. The message is safe to show directly to the user; the code
 * lets the API return a stable identifier too.
 */
@Getter
public class StyleGuideValidationException extends Exception {

    private final StyleGuideErrorCode errorCode;

    public StyleGuideValidationException(final StyleGuideErrorCode errorCode) {
        super(errorCode.getUserMessage());
        this.errorCode = errorCode;
    }

}
