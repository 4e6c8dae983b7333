/*
 * The readability view of an entity's documents: each document's scores and the thresholds.
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentReadabilityViewResponseDto {
    private List<DocumentReadabilityScoreDto> scores;
    private DocThresholdsDto thresholds;
}
