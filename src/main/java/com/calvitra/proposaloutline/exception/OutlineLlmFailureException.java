/*
 * Unchecked exception for an outline step whose LLM call failed for good (after its retry). It
 * keeps the failure category of the LLM error and a user message chosen from it.
 */
package com.calvitra.proposaloutline.exception;

import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;

import lombok.Getter;

@Getter
public class OutlineLlmFailureException extends RuntimeException {

    private final LlmGenerationException.FailureCategory category;

    private final String userMessage;

    private OutlineLlmFailureException(LlmGenerationException.FailureCategory category, String userMessage,
                                       Throwable cause) {
        super(userMessage, cause);
        this.category = category;
        this.userMessage = userMessage;
    }

    /** The failure for a category; the time-out category reads as LLM_TIMEOUT, every other one as LLM_CALL_FAILED. */
    public static OutlineLlmFailureException fromCategory(LlmGenerationException.FailureCategory category,
                                                          Throwable cause) {
        String message;
        if (category == LlmGenerationException.FailureCategory.TIMEOUT) {
            message = OutlineErrorCode.LLM_TIMEOUT.getUserMessage();
        } else if (category == LlmGenerationException.FailureCategory.RATE_LIMIT) {
            message = OutlineErrorCode.AI_PROVIDER_RATE_LIMITED.getUserMessage();
        } else {
            message = OutlineErrorCode.LLM_CALL_FAILED.getUserMessage();
        }
        return new OutlineLlmFailureException(category, message, cause);
    }
}
