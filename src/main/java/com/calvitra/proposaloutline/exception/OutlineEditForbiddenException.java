/*
 * Unchecked exception raised when the caller may not edit the proposal outline; its message and
 * its fixed error code both come from EDIT_PROPOSAL_OUTLINE_REQUIRED.
 */
package com.calvitra.proposaloutline.exception;

import lombok.Getter;

public class OutlineEditForbiddenException extends RuntimeException {

    @Getter
    private final OutlineErrorCode errorCode = OutlineErrorCode.EDIT_PROPOSAL_OUTLINE_REQUIRED;

    public OutlineEditForbiddenException() {
        super(OutlineErrorCode.EDIT_PROPOSAL_OUTLINE_REQUIRED.getUserMessage());
    }
}
