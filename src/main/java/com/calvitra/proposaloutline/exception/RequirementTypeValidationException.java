/*
 * Checked exception pairing a caller-chosen RequirementTypeErrorCode with a details message kept
 * separate from that code's user text.
 */
package com.calvitra.proposaloutline.exception;

import lombok.Getter;

public class RequirementTypeValidationException extends Exception {

    @Getter
    private final RequirementTypeErrorCode errorCode;

    public RequirementTypeValidationException(RequirementTypeErrorCode errorCode, String details) {
        super(details);
        this.errorCode = errorCode;
    }
}
