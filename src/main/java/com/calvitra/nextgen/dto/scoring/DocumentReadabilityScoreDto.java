/*
 * Data of the document readability score: grade level, doc id, long sentence percentage, long
 * sentence count, passive voice percentage, passive sentence count, readability, avg sentence
 * length, sentence count, word count.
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
public class DocumentReadabilityScoreDto {
    private Double gradeLevel;
    private Integer docId;
    private String longSentencePercentage;
    private Integer longSentenceCount;
    private String passiveVoicePercentage;
    private Integer passiveSentenceCount;
    private String readability;
    private String avgSentenceLength;
    private Integer sentenceCount;
    private Integer wordCount;
}
