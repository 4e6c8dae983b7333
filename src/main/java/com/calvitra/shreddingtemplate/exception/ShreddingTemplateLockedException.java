/*
 * Carries an error code and the username of the current lock holder. The username also becomes the
 * exception message, so getMessage and getLockedBy return the same string.
 */
package com.calvitra.shreddingtemplate.exception;

import lombok.Getter;

/**
 * Thrown when a template cannot be locked because another user holds it.
 */
@Getter
public class ShreddingTemplateLockedException extends Exception {

    private final ShreddingTemplateErrorCode errorCode;
    private final String lockedBy;

    public ShreddingTemplateLockedException(ShreddingTemplateErrorCode errorCode, String lockedBy) {
        super(lockedBy);
        this.errorCode = errorCode;
        this.lockedBy = lockedBy;
    }
}
