/*
 * Holds the generated summary paragraphs and follow-up questions. empty() gives empty lists rather
 * than nulls, so NON_NULL still writes both fields as empty arrays.
 */
package com.calvitra.visi.everywhere.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A page summary: its paragraphs and suggested follow-up questions.
 *
 * <p>{@link VisiEverywhereSummaryCard} is this plus the moment it was written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiEverywhereSummary(
        List<String> summaryParagraphs,
        List<String> followUpQuestions) {

    public static VisiEverywhereSummary empty() {
        return new VisiEverywhereSummary(List.of(), List.of());
    }
}
