/*
 * Checks which required points of an outline no section covers. A point is covered when at least
 * one section lists its id among its coveredPointIds; each uncovered point becomes a COVERAGE_GAP
 * risk.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityType;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class RequirementCoverageService {

    static final String COVERAGE_RECOMMENDATION =
            "Add or extend a section that addresses this requirement, or link it to an existing section.";

    /** The required points of the outline that no section covers, in their order. */
    public List<RequiredPoint> findUncovered(FlatOutlineStructureDto structure) {
        if (structure == null || structure.getRequiredPoints() == null) {
            return List.of();
        }
        Set<String> covered = new HashSet<>();
        if (structure.getSections() != null) {
            structure.getSections().stream().filter(Objects::nonNull)
                    .map(FlatOutlineSectionDto::getCoveredPointIds)
                    .filter(Objects::nonNull)
                    .forEach(covered::addAll);
        }
        return structure.getRequiredPoints().stream()
                .filter(Objects::nonNull)
                .filter(point -> point.id() == null || !covered.contains(point.id()))
                .toList();
    }

    /** One COVERAGE_GAP risk per uncovered required point. */
    public List<RiskAmbiguityDto> computeCoverage(FlatOutlineStructureDto structure) {
        return findUncovered(structure).stream()
                .map(point -> RiskAmbiguityDto.builder()
                        .type(RiskAmbiguityType.COVERAGE_GAP)
                        .description("No section covers requirement "
                                + (point.id() == null ? "" : point.id() + ": ") + point.text())
                        .recommendation(COVERAGE_RECOMMENDATION)
                        .build())
                .toList();
    }
}
