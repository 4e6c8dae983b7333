/*
 * The readability thresholds a document is judged against: good and bad bounds per score, the
 * long and very long sentence cutoffs and when they were last changed.
 */
package com.calvitra.nextgen.dto.scoring;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocThresholdsDto {
    private Integer longSentenceGood;
    private Integer longSentenceBad;
    private Integer avgSentenceGood;
    private Integer avgSentenceBad;
    private Integer passiveGood;
    private Integer passiveBad;
    private Integer readabilityGood;
    private Integer readabilityBad;
    private Integer gradeLevelGood;
    private Integer gradeLevelBad;
    private Integer lixGood;
    private Integer lixBad;
    private Integer longSentenceCutoff;
    private Integer veryLongSentenceCutoff;
    private LocalDateTime lastModified;
}
