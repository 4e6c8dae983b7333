/*
 * Response body of the document readability view: thresholds, scores.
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
    private DocThresholdsDto thresholds;
    private List<String> scores;
}
