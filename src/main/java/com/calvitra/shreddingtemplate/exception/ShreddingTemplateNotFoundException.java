/*
 * Checked exception pairing a ShreddingTemplateErrorCode with a details text that becomes its
 * message; the controller advice maps it to HTTP 404.
 */
package com.calvitra.shreddingtemplate.exception;

import lombok.Getter;

/**
 * Thrown when a requested shredding template does not exist.
 */
@Getter
public class ShreddingTemplateNotFoundException extends Exception {

    private final ShreddingTemplateErrorCode errorCode;

    public ShreddingTemplateNotFoundException(ShreddingTemplateErrorCode errorCode, String details) {
        super(details);
        this.errorCode = errorCode;
    }
}
