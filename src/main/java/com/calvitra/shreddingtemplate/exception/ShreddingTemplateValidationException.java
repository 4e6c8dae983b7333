/*
 * Checked exception pairing a ShreddingTemplateErrorCode with a details text used as its message;
 * the controller advice maps it to HTTP 400.
 */
package com.calvitra.shreddingtemplate.exception;

import lombok.Getter;

/**
 * Thrown when a template cannot be saved because of a validation failure.
 */
@Getter
public class ShreddingTemplateValidationException extends Exception {

    private final ShreddingTemplateErrorCode errorCode;

    public ShreddingTemplateValidationException(ShreddingTemplateErrorCode errorCode, String details) {
        super(details);
        this.errorCode = errorCode;
    }
}
