/*
 * The headline scores of a scanned document version (long sentence and passive percentages,
 * readability, grade level) and their change since the previous scan.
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
    private double longSentencePercentage;
    private double passiveVoicePercentage;
    private double readability;
    private double gradeLevel;
    private double readabilityDelta;
    private double passiveVoiceDelta;
    private double gradeLevelDelta;
    private double longSentenceDelta;
}
