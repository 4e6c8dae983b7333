/*
 * An outline in its nested form, as the outline model writes it: volumes holding sections holding
 * subsections, plus the alignment summary.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OutlineStructureDto {
    private List<OutlineVolumeDto> volumes;
    private String alignmentSummary;
}
