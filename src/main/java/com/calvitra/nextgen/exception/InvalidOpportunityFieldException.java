/*
 * Checked exception for a user-entered opportunity field that breaks a rule, carrying the code and
 * the name of the field.
 */
package com.calvitra.nextgen.exception;

import lombok.Getter;

@Getter
public class InvalidOpportunityFieldException extends Exception {

    private final OpportunityFieldErrorCode errorCode;
    private final String field;

    public InvalidOpportunityFieldException(OpportunityFieldErrorCode errorCode, String field) {
        super(errorCode.getUserMessage());
        this.errorCode = errorCode;
        this.field = field;
    }
}
