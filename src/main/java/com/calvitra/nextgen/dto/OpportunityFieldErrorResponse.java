/*
 * Error body for a refused opportunity field: the field, the code and its user message.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.exception.OpportunityFieldErrorCode;
import com.calvitra.response.ErrorResponse;

import lombok.Getter;

@Getter
public class OpportunityFieldErrorResponse extends ErrorResponse {

    private final String errorCode;

    private OpportunityFieldErrorResponse(OpportunityFieldErrorCode code, String field) {
        super(field, code.getUserMessage());
        this.errorCode = code.getCode();
    }

    public static OpportunityFieldErrorResponse of(OpportunityFieldErrorCode code, String field) {
        return new OpportunityFieldErrorResponse(code, field);
    }
}
