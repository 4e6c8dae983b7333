package com.calvitra.vtapi.model;


/**
 * Readability statistics of a document or a paragraph.
 */
public record SentenceStats(
        int avgSentenceLength,
        int sentenceCount,
        double fleschKincaidGradeLevel,
        int fleschReadingLevel,
        int longSentenceCount,
        int veryLongSentenceCount,
        int passiveSentenceCount,
        int wordCount,
        int lixReadabilityScore,
        double lixGradeLevel) {
}
