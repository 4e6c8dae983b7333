/*
 * Error body for scoring data that is not available: the code and its user message.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.exception.ScoringErrorCode;
import com.calvitra.response.ErrorResponse;

import lombok.Getter;

@Getter
public class ScoringErrorResponse extends ErrorResponse {

    private final String errorCode;

    private ScoringErrorResponse(ScoringErrorCode code) {
        super(null, code.getUserMessage());
        this.errorCode = code.getCode();
    }

    public static ScoringErrorResponse from(ScoringErrorCode code) {
        return new ScoringErrorResponse(code);
    }
}
