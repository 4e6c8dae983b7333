/*
 * Data of the doc scan stats derived: passive voice percentage, long sentence percentage,
 * readability, grade level, readability delta, passive voice delta, grade level delta, long
 * sentence delta.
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
public class DocScanStatsDerivedDto {
    private Double passiveVoicePercentage;
    private String longSentencePercentage;
    private String readability;
    private String gradeLevel;
    private String readabilityDelta;
    private String passiveVoiceDelta;
    private String gradeLevelDelta;
    private String longSentenceDelta;
}
