/*
 * One risk or ambiguity found while generating an outline, with what to do about it; stored in the
 * outline's risks_and_ambiguities JSON.
 */
package com.calvitra.proposaloutline.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RiskAmbiguityDto {
    private RiskAmbiguityType type;
    private String description;
    private String recommendation;
}
