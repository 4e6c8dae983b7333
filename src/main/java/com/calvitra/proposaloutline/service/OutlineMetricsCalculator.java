/*
 * Measures the shape of a generated outline: how many rows it has, how deep it nests, what share
 * of its required points at least one section covers, and whether a fallback produced it (told by
 * the ANALYSIS_GAP risks the fallbacks add).
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.OutlineRunMetrics;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityType;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class OutlineMetricsCalculator {

    /**
     * Shape of {@code structure}. The required points are {@code requiredPoints} when given,
     * otherwise the structure's own; the coverage ratio is null when there are none.
     */
    public OutlineRunMetrics compute(FlatOutlineStructureDto structure, List<RequiredPoint> requiredPoints,
                                     boolean fallbackUsed, long durationMs) {
        List<FlatOutlineSectionDto> sections = structure == null || structure.getSections() == null
                ? List.of() : structure.getSections();
        int maxDepth = sections.stream().map(FlatOutlineSectionDto::getLevel).filter(Objects::nonNull)
                .mapToInt(Integer::intValue).max().orElse(0);
        List<RequiredPoint> points = requiredPoints != null ? requiredPoints
                : structure == null || structure.getRequiredPoints() == null ? List.of() : structure.getRequiredPoints();
        Double coverage = null;
        if (!points.isEmpty()) {
            Set<String> covered = new HashSet<>();
            sections.stream().map(FlatOutlineSectionDto::getCoveredPointIds).filter(Objects::nonNull)
                    .forEach(covered::addAll);
            long hit = points.stream().filter(p -> p.id() != null && covered.contains(p.id())).count();
            coverage = (double) hit / points.size();
        }
        return new OutlineRunMetrics(sections.size(), maxDepth, coverage, fallbackUsed, durationMs);
    }

    /** True when the risks carry an ANALYSIS_GAP that tells of a fallback generation path. */
    public static boolean detectFallbackFromRisks(List<RiskAmbiguityDto> risks) {
        if (risks == null) {
            return false;
        }
        return risks.stream().filter(Objects::nonNull)
                .filter(risk -> risk.getType() == RiskAmbiguityType.ANALYSIS_GAP)
                .map(RiskAmbiguityDto::getDescription)
                .filter(Objects::nonNull)
                .map(description -> description.toLowerCase(Locale.ROOT))
                .anyMatch(description -> description.contains("fallback") || description.contains("fell back"));
    }
}
