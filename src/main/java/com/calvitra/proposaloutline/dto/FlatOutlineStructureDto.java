/*
 * An outline as a flat, ordered list of rows (volumes at level 1, sections below), with the
 * model's alignment summary, the required points the outline must cover and the document
 * classification it was built for. This is the form stored in proposal_outline.outline_data.
 */
package com.calvitra.proposaloutline.dto;

import jakarta.validation.Valid;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class FlatOutlineStructureDto {

    @Valid
    private List<FlatOutlineSectionDto> sections;

    private String alignmentSummary;

    private List<RequiredPoint> requiredPoints;

    private DocumentClassification classification;
}
