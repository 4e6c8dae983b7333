/*
 * Unchecked exception for outline input or output that cannot be used (lost segments, unreadable
 * sources...). It carries an error code and, optionally, the non-actionable reason that explains
 * it to the user; the controller advice answers 422 with the code.
 */
package com.calvitra.proposaloutline.exception;

import java.util.Optional;

import lombok.Getter;

public class OutlineContentException extends RuntimeException {

    @Getter
    private final OutlineErrorCode errorCode;

    private final NonActionableReason nonActionableReason;

    public OutlineContentException(OutlineErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    public OutlineContentException(OutlineErrorCode errorCode, String message, NonActionableReason reason) {
        super(message);
        this.errorCode = errorCode;
        this.nonActionableReason = reason;
    }

    /** The reason the user can do nothing about, when one explains this failure. */
    public Optional<NonActionableReason> getNonActionableReason() {
        return Optional.ofNullable(nonActionableReason);
    }
}
