/*
 * Reasons a version lookup fails: the enum name becomes the response error code, and userMessage
 * is the text clients see.
 */
package com.calvitra.nextgen.opportunityversion.exception;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum OpportunityVersionErrorCode {

    OPPORTUNITY_NOT_FOUND("Opportunity not found."),
    VERSION_NOT_FOUND("This version of the opportunity was not found."),
    SOLICITATION_NOT_FOUND("Solicitation not found.");

    private final String userMessage;
}
