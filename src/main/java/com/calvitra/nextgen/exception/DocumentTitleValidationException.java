/*
 * Unchecked exception built from a DocumentTitleErrorCode, using that code's user message as its
 * message and keeping the code readable through the getter.
 */
package com.calvitra.nextgen.exception;

import lombok.Getter;

public class DocumentTitleValidationException extends IllegalArgumentException {
    @Getter
    private final DocumentTitleErrorCode errorCode;

    public DocumentTitleValidationException(DocumentTitleErrorCode errorCode) {
        super(errorCode.getUserMessage());
        this.errorCode = errorCode;
    }
}
