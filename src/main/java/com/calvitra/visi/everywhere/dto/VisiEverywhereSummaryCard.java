/*
 * Pairs a summary with the instant it was written and offers two views of it: a check for whether
 * it has content, and its paragraphs joined as plain text.
 */
package com.calvitra.visi.everywhere.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.List;

/**
 * A page summary together with the moment it was written; {@code writtenAt} is serialised as a string.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiEverywhereSummaryCard(
        List<String> summaryParagraphs,
        List<String> followUpQuestions,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant writtenAt) {

    public static VisiEverywhereSummaryCard of(VisiEverywhereSummary summary, Instant writtenAt) {
        // A missing summary becomes an empty card.
        var written = summary == null ? VisiEverywhereSummary.empty() : summary;
        return new VisiEverywhereSummaryCard(
                written.summaryParagraphs(),
                written.followUpQuestions(),
                writtenAt);
    }

    /** Whether the card has at least one paragraph. */
    public boolean hasParagraphs() {
        return summaryParagraphs != null && !summaryParagraphs.isEmpty();
    }

    /**
     * This summary as plain context text.
     *
     * @return the paragraphs, blank-line separated; empty when there are none
     */
    public String asContextText() {
        // Paragraphs "A" and "B" give "A\n\nB", and an empty list gives the empty string.
        return summaryParagraphs == null ? "" : String.join("\n\n", summaryParagraphs);
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public Instant writtenAt() {
        return writtenAt;
    }
}
