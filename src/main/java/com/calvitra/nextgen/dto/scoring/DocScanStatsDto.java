/*
 * SKELETON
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
