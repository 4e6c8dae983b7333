/*
 * Sentence statistics of a document or paragraph: word and sentence counts, average sentence
 * length, long/very long/passive sentence counts, Flesch and LIX scores and the language.
 */
package com.calvitra.nextgen.dto.scoring;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocScanStatsDto {
    private int wordCount;
    private int sentenceCount;
    private int avgSentenceLength;
    private int longSentenceCount;
    private int veryLongSentenceCount;
    private int passiveSentenceCount;
    private int fleschReadingLevel;
    private double fleschKincaidGradeLevel;
    private int lixReadabilityScore;
    private double lixGradeLevel;
    private String language;
}
