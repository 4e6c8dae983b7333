/*
 * Turns a ReportNameErrorCode into an ErrorResponse for the name field, carrying the code's user
 * message and its code string.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.exception.ReportNameErrorCode;
import com.calvitra.response.ErrorResponse;

import lombok.Getter;

@Getter
public class ReportNameErrorResponse extends ErrorResponse {

    private static final String NAME_FIELD = "name";
    private final String errorCode;

    private ReportNameErrorResponse(ReportNameErrorCode code) {
        super(NAME_FIELD, code.getUserMessage());
        this.errorCode = code.getCode();
    }

    public static ReportNameErrorResponse from(ReportNameErrorCode code) {
        return new ReportNameErrorResponse(code);
    }
}
