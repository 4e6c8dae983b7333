package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One sentence inside an {@link AnalysisParagraphPayload}: its character span, word/syllable count, the
 * LIX long-word count, and the passive/hidden-verb flags.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AnalysisSentencePayload(
        int start,
        int end,
        int wordCount,
        int syllableCount,
        int lixLongWordCount,
        boolean passive,
        boolean hiddenVerb) {}
