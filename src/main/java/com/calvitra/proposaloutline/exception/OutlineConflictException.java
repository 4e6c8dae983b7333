/*
 * Unchecked exception for an outline request that lost to the outline's current state (not at the
 * gate, round already answered, stale draft...). The controller advice answers 409 with the code.
 */
package com.calvitra.proposaloutline.exception;

import lombok.Getter;

@Getter
public class OutlineConflictException extends RuntimeException {

    private final OutlineErrorCode errorCode;

    public OutlineConflictException(OutlineErrorCode errorCode) {
        super(errorCode.getUserMessage());
        this.errorCode = errorCode;
    }
}
