/*
 * Enum of request-level error codes. Each constant pairs a code string, equal to its own name,
 * with a user-facing message, and Lombok generates the getters and the constructor.
 */
package com.calvitra.nextgen.dto.shredding;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum ShredReviewErrorCode {
    SHRED_TEMPLATE_REQUIRED("SHRED_TEMPLATE_REQUIRED", "Choose a template to create the shred."),
    SHRED_TEMPLATE_NOT_FOUND("SHRED_TEMPLATE_NOT_FOUND", "The selected template is no longer available. Choose another template."),
    SHRED_REVIEW_INVALID("SHRED_REVIEW_INVALID", "Some changes could not be saved."),
    SHRED_EXPORT_FILTER_INVALID("SHRED_EXPORT_FILTER_INVALID", "The export filters could not be applied.");

    private final String code;
    private final String userMessage;
}
