/*
 * Checked exception for a missing requirement type; the message carries caller details, while the
 * code is always REQUIREMENT_TYPE_NOT_FOUND.
 */
package com.calvitra.proposaloutline.exception;

import lombok.Getter;

public class RequirementTypeNotFoundException extends Exception {

    @Getter
    private final RequirementTypeErrorCode errorCode = RequirementTypeErrorCode.REQUIREMENT_TYPE_NOT_FOUND;

    public RequirementTypeNotFoundException(String details) {
        super(details);
    }
}
