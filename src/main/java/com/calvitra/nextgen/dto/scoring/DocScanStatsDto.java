/*
 * Data of the doc scan stats: sentence count, word count, avg sentence length, long sentence
 * count, very long sentence count, passive sentence count, flesch reading level, flesch kincaid
 * grade level, lix readability score, lix grade level, language.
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
    private Integer sentenceCount;
    private Integer wordCount;
    private String avgSentenceLength;
    private Integer longSentenceCount;
    private Integer veryLongSentenceCount;
    private Integer passiveSentenceCount;
    private String fleschReadingLevel;
    private String fleschKincaidGradeLevel;
    private Integer lixReadabilityScore;
    private String lixGradeLevel;
    private String language;
}
