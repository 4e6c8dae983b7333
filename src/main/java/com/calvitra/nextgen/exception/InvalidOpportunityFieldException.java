/*
 * SKELETON
 */
package com.calvitra.nextgen.exception;

public class InvalidOpportunityFieldException extends RuntimeException {
    public InvalidOpportunityFieldException(String message) {
        super(message);
    }
}
