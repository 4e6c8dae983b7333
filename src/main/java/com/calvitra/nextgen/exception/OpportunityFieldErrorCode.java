/*
 * SKELETON
 */
package com.calvitra.nextgen.exception;

public enum OpportunityFieldErrorCode {
    INVALID_ESTIMATED_VALUE,
    MALFORMED_REQUEST
}
