/*
 * A checked exception carrying one error code. Its message is that code's default text, so the
 * logs and the response agree.
 */
package com.calvitra.entitysummary.exception;

import lombok.Getter;

/**
 * A refused summary request, carrying the code the controller advisor renders.
 */
@Getter
public class EntitySummaryException extends Exception {

    private final EntitySummaryErrorCode errorCode;

    public EntitySummaryException(EntitySummaryErrorCode errorCode) {
        super(errorCode.getDefaultMessage());
        this.errorCode = errorCode;
    }
}
