/*
 * Asks for a summary of a page, optionally listing excluded questions and whether to regenerate.
 * validate checks the page context first and then caps the exclusion list.
 */
package com.calvitra.visi.everywhere.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Request shape for a page summary.
 *
 * <p>{@code excludedQuestions} is optional; {@code regenerate} asks for a fresh summary.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiEverywhereSummaryRequest(VisiPageContext pageContext, List<String> excludedQuestions,
        boolean regenerate) {

    /** Upper bound on the number of excluded questions. */
    public static final int MAX_EXCLUDED_QUESTIONS = 25;

    public List<String> excludedQuestionsOrEmpty() {
        // Null is read as empty, so validate and callers need no null check.
        return excludedQuestions == null ? List.of() : excludedQuestions;
    }

    public void validate() {
        if (pageContext == null) {
            throw new IllegalArgumentException("pageContext is required");
        }
        pageContext.validate();
        // 25 entries pass and 26 fail.
        if (excludedQuestionsOrEmpty().size() > MAX_EXCLUDED_QUESTIONS) {
            throw new IllegalArgumentException("excludedQuestions exceeds " + MAX_EXCLUDED_QUESTIONS + " entries");
        }
    }
}
