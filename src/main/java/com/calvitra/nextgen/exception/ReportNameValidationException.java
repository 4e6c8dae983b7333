/*
 * Checked exception built from a ReportNameErrorCode, using the code's user message as its
 * message and keeping the code readable through the getter.
 */
package com.calvitra.nextgen.exception;

import lombok.Getter;

@Getter
public class ReportNameValidationException extends Exception {

    private final ReportNameErrorCode errorCode;

    public ReportNameValidationException(ReportNameErrorCode errorCode) {
        super(errorCode.getUserMessage());
        this.errorCode = errorCode;
    }
}
