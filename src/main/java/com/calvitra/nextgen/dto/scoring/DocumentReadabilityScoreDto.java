/*
 * The readability scores of one document's latest scanned version (null scores when it has none).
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
    private Integer docId;
    private Double gradeLevel;
    private Double longSentencePercentage;
    private Integer longSentenceCount;
    private Double passiveVoicePercentage;
    private Integer passiveSentenceCount;
    private Double readability;
    private Double avgSentenceLength;
    private Integer sentenceCount;
    private Integer wordCount;
}
