/*
 * Turns a failure's error code into text for end users, and can add token figures found anywhere
 * in the failure's cause chain. The single-argument overload is a fixed switch over codes. The
 * two-argument overload starts from that text and appends a Required/Model allows sentence when it
 * finds an OutputTokenLimitTooLowException that reports a maximum. isOutputTokenLimitTooLow reuses
 * the same cause-chain search.
 */
package com.calvitra.technicalalignment.service;

import com.calvitra.technicalalignment.dto.TechnicalAlignmentErrorCode;
import com.calvitra.technicalalignment.exception.OutputTokenLimitTooLowException;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Optional;

import lombok.experimental.UtilityClass;

/**
 * Provides user-friendly error messages for Technical Alignment analysis failures.
 * Maps technical error codes to messages that end users can understand.
 */
@UtilityClass
public class TechnicalAlignmentErrorMessageProvider {

    /**
     * Fallback for a null code and for any code the switch does not list.
     */
    private static final String GENERIC_MESSAGE =
            "An unexpected error occurred. Please try again or contact support if the issue persists.";

    /**
     * Gets a user-friendly error message based on the Technical Alignment error code.
     * For OUTPUT_TOKEN_LIMIT_TOO_LOW use the Throwable-aware overload instead, which adds the
     * concrete token figures to the message.
     *
     * @param errorCode The Technical Alignment error code from the failure
     * @return User-friendly error message
     */
    public String getUserFriendlyMessage(TechnicalAlignmentErrorCode errorCode) {
        if (errorCode == null) {
            return GENERIC_MESSAGE;
        }

        // Each listed code maps to fixed text; the text for OUTPUT_TOKEN_LIMIT_TOO_LOW here names
        // no figures.
        return switch (errorCode) {
            case TERM_EXTRACTION_FAILED ->
                    "The selected documents may not contain enough technical content for analysis. " +
                    "Try adding more requirement documents or selecting documents with more detailed content.";

            case LLM_SERVICE_ERROR ->
                    "The analysis service is temporarily unavailable. Please try again in a few minutes.";

            case SYNONYM_GENERATION_FAILED ->
                    "The analysis could not fully process the extracted terms. Please try again.";

            case PROCESSING_TIMEOUT ->
                    "The analysis took longer than expected and was stopped. " +
                    "Try reducing the number of documents or contracts selected.";

            case PROCESSING_ERROR ->
                    "The analysis was interrupted unexpectedly. Please try again.";

            case CONTRACT_ENTITIES_NOT_FOUND ->
                    "Some contract documents could not be accessed. " +
                    "Please verify the selected contracts are still available.";

            case ANALYSIS_CANCELLED ->
                    "The analysis was cancelled.";

            // Reuses the enum's own default message, so this text is kept in one place.
            case GENAI_DISABLED ->
                    TechnicalAlignmentErrorCode.GENAI_DISABLED.getDefaultMessage();

            case OUTPUT_TOKEN_LIMIT_TOO_LOW ->
                    "The AI model's output limit is too low for Technical Alignment. " +
                    "The AI model configured for Technical Alignment allows fewer output tokens than " +
                    "this analysis needs. Ask your administrator to choose a model with a higher " +
                    "output token limit in Generative AI settings, then try again.";

            // Covers every code without its own case above.
            default -> GENERIC_MESSAGE;
        };
    }

    /**
     * Gets the user-friendly error message for a failure, appending the concrete token figures
     * when the failure or one of its causes is an {@link OutputTokenLimitTooLowException} that
     * reports the model's allowed maximum: both the required estimate and that maximum.
     *
     * @param errorCode The Technical Alignment error code from the failure
     * @param failure   the failure, inspected for a wrapped token-limit cause
     * @return User-friendly error message
     */
    public String getUserFriendlyMessage(TechnicalAlignmentErrorCode errorCode, Throwable failure) {
        // Figures are appended whatever the error code is. Example: required 12000 and allowed
        // 8000 give the base text followed by " Required: 12,000. Model allows: 8,000."; with no
        // reported maximum the base text comes back unchanged.
        String message = getUserFriendlyMessage(errorCode);
        return findOutputTokenLimit(failure)
                .flatMap(TechnicalAlignmentErrorMessageProvider::describeTokenLimits)
                .map(details -> message + " " + details)
                .orElse(message);
    }

    /**
     * Whether the failure, or one of its causes, is an {@link OutputTokenLimitTooLowException}.
     */
    public boolean isOutputTokenLimitTooLow(Throwable failure) {
        // True even when the exception reports no allowed maximum, since only its presence in the
        // chain is checked.
        return findOutputTokenLimit(failure).isPresent();
    }

    private Optional<OutputTokenLimitTooLowException> findOutputTokenLimit(Throwable failure) {
        // Walks from the failure outward through getCause and returns the first match, so the
        // outermost token-limit exception wins; a null failure yields empty.
        for (Throwable current = failure; current != null; current = nextCause(current)) {
            if (current instanceof OutputTokenLimitTooLowException tooLow) {
                return Optional.of(tooLow);
            }
        }
        return Optional.empty();
    }

    /**
     * Describes the model's allowed maximum alongside the required estimate, or nothing when the
     * model did not report a maximum.
     */
    private Optional<String> describeTokenLimits(OutputTokenLimitTooLowException tooLow) {
        // Without a maximum there is nothing to compare against, so the caller keeps the plain
        // message.
        if (tooLow.getAllowedTokens().isEmpty()) {
            return Optional.empty();
        }
        // US integer format gives grouping commas whatever the server locale, e.g. 128000 becomes
        // 128,000.
        NumberFormat tokens = NumberFormat.getIntegerInstance(Locale.US);
        return Optional.of("Required: " + tokens.format(tooLow.getRequiredTokens())
                + ". Model allows: " + tokens.format(tooLow.getAllowedTokens().getAsInt()) + ".");
    }

    private Throwable nextCause(Throwable current) {
        Throwable cause = current.getCause();
        // Stop on a cause that points back to itself.
        return (cause == current) ? null : cause;
    }
}
