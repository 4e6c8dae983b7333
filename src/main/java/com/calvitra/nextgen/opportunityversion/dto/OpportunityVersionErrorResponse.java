/*
 * Error body: the error code's enum name and its user-facing message.
 */
package com.calvitra.nextgen.opportunityversion.dto;

public record OpportunityVersionErrorResponse(String errorCode, String message) {
}
