package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Wire form of a stats block. Field names mirror upstream JSON verbatim.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SentenceStatsPayload(
        Integer avgSentenceLength,
        Integer sentenceCount,
        Double fleschKincaidGradeLevel,
        Integer fleschReadingLevel,
        Integer longSentenceCount,
        Integer veryLongSentenceCount,
        Integer passiveSentenceCount,
        Integer wordCount,
        Integer lixReadabilityScore,
        Double lixGradeLevel) {
}
