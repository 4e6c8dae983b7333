/*
 * SKELETON
 */
package com.calvitra.nextgen.exception;

public class OpportunityApiException extends RuntimeException {
    public OpportunityApiException(String message) {
        super(message);
    }
}
