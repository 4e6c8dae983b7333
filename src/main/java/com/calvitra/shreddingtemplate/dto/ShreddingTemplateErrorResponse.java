/*
 * Error body of the shredding-template endpoints: the error code, its user message and the call's
 * details.
 */
package com.calvitra.shreddingtemplate.dto;

import com.calvitra.shreddingtemplate.exception.ShreddingTemplateErrorCode;

public record ShreddingTemplateErrorResponse(String errorCode, String message, String details) {

    public static ShreddingTemplateErrorResponse from(ShreddingTemplateErrorCode code, String details) {
        return new ShreddingTemplateErrorResponse(code.getCode(), code.getUserMessage(), details);
    }
}
