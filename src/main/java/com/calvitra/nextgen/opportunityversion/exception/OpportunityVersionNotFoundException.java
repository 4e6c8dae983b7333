/*
 * Checked exception that carries an error code choosing the client message, plus a detail message
 * that is only logged.
 */
package com.calvitra.nextgen.opportunityversion.exception;

import lombok.Getter;

@Getter
public class OpportunityVersionNotFoundException extends Exception {

    private final OpportunityVersionErrorCode errorCode;

    public OpportunityVersionNotFoundException(OpportunityVersionErrorCode errorCode, String details) {
        super(details);
        this.errorCode = errorCode;
    }
}
