/*
 * Data of the doc thresholds: long sentence bad, long sentence good, avg sentence good, avg
 * sentence bad, passive good, passive bad, readability good, readability bad, grade level good,
 * grade level bad, lix good, lix bad, long sentence cutoff, very long sentence cutoff, last
 * modified.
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
    private Integer longSentenceBad;
    private String longSentenceGood;
    private String avgSentenceGood;
    private String avgSentenceBad;
    private String passiveGood;
    private String passiveBad;
    private String readabilityGood;
    private String readabilityBad;
    private String gradeLevelGood;
    private String gradeLevelBad;
    private String lixGood;
    private String lixBad;
    private String longSentenceCutoff;
    private String veryLongSentenceCutoff;
    private LocalDateTime lastModified;
}
