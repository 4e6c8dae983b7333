/*
 * Error codes of technical-alignment analyses and requests, each with a default message. The code
 * string equals the constant name and is what the analysis status row and the client see.
 */
package com.calvitra.technicalalignment.dto;

import lombok.Getter;

@Getter
public enum TechnicalAlignmentErrorCode {
    VALIDATION_ERROR("The request is not valid."),
    INVALID_REQUEST("The request is missing required information."),
    ANALYSIS_NOT_FOUND("The analysis was not found or you don't have access to it."),
    WORKSPACE_MISMATCH("The requested record does not belong to this workspace."),
    ENTITY_ARCHIVED("The record is archived and cannot be analysed."),
    ENTITY_LOCKED("The record is locked by another user."),
    TERM_EXTRACTION_FAILED("Technical terms could not be extracted from the documents."),
    LLM_SERVICE_ERROR("The analysis service is temporarily unavailable."),
    SYNONYM_GENERATION_FAILED("The extracted terms could not be fully processed."),
    PROCESSING_TIMEOUT("The analysis took too long and was stopped."),
    PROCESSING_ERROR("The analysis was interrupted unexpectedly."),
    CONTRACT_ENTITIES_NOT_FOUND("Some contract documents could not be accessed."),
    ANALYSIS_CANCELLED("The analysis was cancelled."),
    GENAI_DISABLED("Generative AI is not configured for Technical Alignment. Contact your administrator."),
    OUTPUT_TOKEN_LIMIT_TOO_LOW("The AI model's output token limit is too low for Technical Alignment."),
    UNKNOWN_ERROR("An unexpected error occurred.");

    private final String defaultMessage;

    TechnicalAlignmentErrorCode(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    /** The machine-readable code, equal to the constant name. */
    public String getCode() {
        return name();
    }
}
