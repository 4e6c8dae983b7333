/*
 * Rewrites the ids of a structure's required points, and the covered-point ids in its sections, to
 * the ref labels of the extracted requirements. reconcile gathers the ref labels and runs each
 * point through resolve, which fills a point-id-to-label map or an unresolved list. rewritePoints
 * then rebuilds the point list and rewriteCoveredPointIds rewrites section coverage from that same
 * map, before report logs the outcome. Text matching relies on RequiredPointDeduper's token count
 * and containment scores. The structure is mutated in place, and the only other effect is the
 * degrade sent to the injected run recorder.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineRequirement;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.RequiredPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Maps the ids of the structure's required points onto the requirement ref labels, once the final structure exists.
 *
 * <p>Each required point is resolved, in order, against:
 *
 * <ol>
 *   <li>a requirement ref label equal to the point's id;</li>
 *   <li>the requirement text the point carries — the strongest containment against a requirement's restated text or
 *       verbatim quote, provided it reaches a floor and beats the runner-up requirement by a margin, so a point
 *       describing two requirements matches neither.</li>
 * </ol>
 *
 * <p>Required-point ids and section {@code covered_point_ids} are rewritten to the resolved ref labels. Coverage
 * references to unresolved points are dropped and the run is audited as
 * {@link OutlineMetrics.Degrade#REQUIREMENT_IDS_UNRECONCILED}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RequiredPointIdReconciler {

    /** Containment a point's text must reach against the requirement it identifies. */
    private static final double MIN_CONTAINMENT = 0.75;

    /** Margin by which the best requirement must beat the runner-up to win an ambiguous text match. */
    private static final double MIN_MARGIN = 0.05;

    /** Point texts shorter than this are too brief to identify one requirement. */
    private static final int MIN_TOKENS = 5;

    /**
     * Receives the degrade when any point stays unresolved.
     */
    private final OutlineRunRecorder runRecorder;

    /**
     * Rewrites resolvable required-point ids and {@code covered_point_ids} entries to requirement ref labels.
     * Mutates {@code structure} in place; changes nothing when there are no required points.
     */
    public void reconcile(Integer outlineId, OutlineRunRecorder.Segment segment,
                          FlatOutlineStructureDto structure, List<ProposalOutlineRequirement> requirements) {
        // With no requirements there is nothing to map to, so the structure is left as produced,
        // including covered ids that would otherwise be dropped.
        if (structure == null || requirements == null || requirements.isEmpty()) {
            return;
        }
        List<RequiredPoint> points = structure.getRequiredPoints();
        if (points == null || points.isEmpty()) {
            return;
        }

        // Duplicate labels collapse, so the count in the warning is the number of distinct labels,
        // kept in requirement order.
        Set<String> refLabels = requirements.stream()
                .map(ProposalOutlineRequirement::getRefLabel)
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));

        Map<String, String> refLabelByPointId = new HashMap<>();
        List<String> unresolved = new ArrayList<>();
        // Each point lands either in the map or in unresolved; with duplicate point ids, the later
        // resolution overwrites the earlier map entry.
        for (RequiredPoint point : points) {
            resolve(point, refLabels, requirements).ifPresentOrElse(
                    label -> refLabelByPointId.put(point.id(), label),
                    () -> unresolved.add(point.id()));
        }
        if (refLabelByPointId.isEmpty() && unresolved.isEmpty()) {
            return;
        }

        // Coverage is rewritten from the same map keyed by the original point ids, so points and
        // coverage end up naming the same labels.
        structure.setRequiredPoints(rewritePoints(points, refLabelByPointId));
        rewriteCoveredPointIds(structure.getSections(), refLabelByPointId);
        report(segment, outlineId, unresolved, points.size(), refLabels.size());
    }

    private Optional<String> resolve(RequiredPoint point, Set<String> refLabels,
                                     List<ProposalOutlineRequirement> requirements) {
        // An id that already equals a ref label is kept as is, with no text check.
        if (point.id() != null && refLabels.contains(point.id())) {
            return Optional.of(point.id());
        }
        // Point text too short to identify a single requirement.
        if (RequiredPointDeduper.tokenCount(point.text()) < MIN_TOKENS) {
            return Optional.empty();
        }

        // Tracks the best and second-best score in one pass; both start at -1, so the first
        // requirement always becomes best.
        String bestLabel = null;
        double best = -1;
        double runnerUp = -1;
        for (ProposalOutlineRequirement requirement : requirements) {
            double score = Math.max(
                    RequiredPointDeduper.containment(point.text(), requirement.getRestatedText()),
                    RequiredPointDeduper.containment(point.text(), requirement.getVerbatimQuote()));
            // A score equal to the current best falls to the else branch and becomes the
            // runner-up. An exact tie therefore gives margin 0 and is rejected, and the first of
            // the tied requirements keeps bestLabel.
            if (score > best) {
                runnerUp = best;
                best = score;
                bestLabel = requirement.getRefLabel();
            } else if (score > runnerUp) {
                runnerUp = score;
            }
        }
        // Example: best 0.90 with runner-up 0.80 passes (margin 0.10); best 0.90 with runner-up
        // 0.87 fails the 0.05 margin; best 0.70 fails the 0.75 floor. With a single requirement
        // the runner-up stays -1, so only the floor applies.
        if (best < MIN_CONTAINMENT || best - runnerUp < MIN_MARGIN) {
            return Optional.empty();
        }
        // ofNullable because the winning requirement's label may itself be null, which then counts
        // as unresolved.
        return Optional.ofNullable(bestLabel);
    }

    private List<RequiredPoint> rewritePoints(List<RequiredPoint> points, Map<String, String> refLabelByPointId) {
        List<RequiredPoint> rewritten = new ArrayList<>(points.size());
        for (RequiredPoint point : points) {
            String refLabel = refLabelByPointId.get(point.id());
            // Unresolved points keep their original id; resolved ones are rebuilt with the label
            // and every other field carried over.
            rewritten.add(refLabel == null ? point
                    : new RequiredPoint(refLabel, point.text(), point.origin(), point.category()));
        }
        return rewritten;
    }

    private void rewriteCoveredPointIds(List<FlatOutlineSectionDto> sections,
                                        Map<String, String> refLabelByPointId) {
        if (sections == null) {
            return;
        }
        for (FlatOutlineSectionDto section : sections) {
            List<String> covered = section.getCoveredPointIds();
            // Sections without coverage are left untouched instead of being given a new empty
            // list.
            if (covered == null || covered.isEmpty()) {
                continue;
            }
            // Two point ids can resolve to the same ref label: keep one entry.
            Set<String> rewritten = new LinkedHashSet<>();
            for (String pointId : covered) {
                // Ids with no map entry are dropped, whether they belong to unresolved points or
                // name no required point at all; first-appearance order is kept.
                String refLabel = refLabelByPointId.get(pointId);
                if (refLabel != null) {
                    rewritten.add(refLabel);
                }
            }
            section.setCoveredPointIds(new ArrayList<>(rewritten));
        }
    }

    private void report(OutlineRunRecorder.Segment segment, Integer outlineId, List<String> unresolved,
                        int pointCount, int requirementCount) {
        // A degrade is recorded only when at least one point stayed unresolved, and the warning
        // lists at most ten of their ids.
        if (unresolved.isEmpty()) {
            log.debug("Reconciled all {} required-point id(s) for outline {}", pointCount, outlineId);
            return;
        }
        runRecorder.recordDegrade(segment, OutlineMetrics.Degrade.REQUIREMENT_IDS_UNRECONCILED);
        log.warn("Outline {}: {} of {} required-point id(s) could not be matched to any of the {} requirement(s) "
                        + "(e.g. {}) — their coverage entries are dropped",
                outlineId, unresolved.size(), pointCount, requirementCount, unresolved.stream().limit(10).toList());
    }
}
