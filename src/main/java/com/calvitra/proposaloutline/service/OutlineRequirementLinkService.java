/*
 * Recomputes which requirements each outline item covers and replaces the stored links.
 * rebuildLinks maps the outline's active requirements by ref label. It then walks the items in
 * outline order and parses the comma-separated coveredPointIds from each item's notes JSON. Every
 * matched label becomes a link row, and labels that match nothing are collected. Unmatched labels
 * are logged once, and a degrade is recorded on the run segment when nothing matched at all. Only
 * after that are the outline's existing links deleted and the new set batch-inserted.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItemRequirement;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineRequirement;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRequirementRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRequirementRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Rebuilds the item-requirement links for a generated outline from the requirement
 * references the generator put on each item. The references live on the item's
 * {@code notes} JSONB as a {@code coveredPointIds} CSV and are resolved against the
 * outline's active requirements by {@code ref_label}.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class OutlineRequirementLinkService {

  private final ProposalOutlineItemRepository itemRepository;
  private final ProposalOutlineRequirementRepository requirementRepository;
  private final ProposalOutlineItemRequirementRepository linkRepository;
  private final ObjectMapper objectMapper;
  private final OutlineRunRecorder runRecorder;

  /** Sample size for the unresolved-reference WARN - keeps the line readable on large outlines. */
  private static final int MAX_UNRESOLVED_SAMPLES = 10;

  /**
   * Replaces the outline's links with the current generation's, resolving each item's
   * covered reference ids against its requirements.
   */
  public void rebuildLinks(
          Integer outlineId, Integer workspaceId, OutlineRunRecorder.Segment segment) {
    // If two active requirements share a ref label, the merge function keeps the first one seen,
    // so toMap does not throw. Such a label links only to that first requirement.
    Map<String, Integer> requirementIdByRefLabel = requirementRepository
            .findActiveByOutlineId(outlineId, workspaceId).stream()
            .collect(Collectors.toMap(
                    ProposalOutlineRequirement::getRefLabel,
                    ProposalOutlineRequirement::getId,
                    (a, b) -> a));

    List<ProposalOutlineItemRequirement> links = new ArrayList<>();
    List<String> unresolved = new ArrayList<>();
    // An item that names the same label twice yields two identical link rows, because nothing in
    // this loop removes duplicates.
    for (ProposalOutlineItem item : itemRepository.findByProposalOutlineIdInOutlineOrder(outlineId)) {
      for (String refLabel : coveredPointIds(item)) {
        Integer requirementId = requirementIdByRefLabel.get(refLabel);
        // Unmatched labels are collected instead of failing, so one bad reference never blocks
        // links for the rest of the outline.
        if (requirementId == null) {
          unresolved.add(refLabel);
          continue;
        }
        ProposalOutlineItemRequirement link = new ProposalOutlineItemRequirement();
        link.setOutlineItemId(item.getId());
        link.setRequirementId(requirementId);
        links.add(link);
      }
    }
    // Both reporting steps read the lists just built, before any stored link is touched.
    logUnresolved(outlineId, unresolved, requirementIdByRefLabel.size());
    recordTotalMiss(segment, unresolved, links);

    // Delete then insert replaces the old link set wholesale. When nothing resolved, the outline
    // is left with no links at all.
    linkRepository.deleteByOutlineId(outlineId, workspaceId);
    linkRepository.batchInsert(links);
    log.info(
            "Rebuilt {} item-requirement links for outline {}",
            links.size(), outlineId);
  }

  /**
   * Total-miss degrade: the generator named references but none resolved and not one
   * link was written. Some links resolving is a partial miss the WARN already carries,
   * not the total miss recorded here.
   */
  private void recordTotalMiss(
          OutlineRunRecorder.Segment segment, List<String> unresolved,
          List<ProposalOutlineItemRequirement> links) {
    // Both conditions matter. If the items named no references at all, unresolved is empty, and
    // that case is not a miss.
    if (links.isEmpty() && !unresolved.isEmpty()) {
      runRecorder.recordDegrade(
              segment, OutlineMetrics.Degrade.REQUIREMENT_LINKS_ALL_UNRESOLVED);
    }
  }

  /**
   * Warns once about the references the generator returned that matched no requirement;
   * those links are skipped. An outline without requirements is reported separately.
   */
  private void logUnresolved(
          Integer outlineId, List<String> unresolved, int requirementCount) {
    if (unresolved.isEmpty()) {
      return;
    }
    // Duplicates are removed first, then the sample is capped. With 25 unresolved labels of which
    // 12 are distinct, the log reports a count of 25 but shows only 10 samples.
    List<String> sample =
            unresolved.stream().distinct().limit(MAX_UNRESOLVED_SAMPLES).toList();
    if (requirementCount == 0) {
      // With no requirements, every returned reference is unresolvable.
      log.warn(
              "Outline {} has no requirements, so all {} covered-point ref(s) the "
                      + "generator returned are unresolvable (e.g. {}) — no links written",
              outlineId, unresolved.size(), sample);
      return;
    }
    log.warn(
            "Outline {} references {} requirement ref(s) that match none of its {} "
                    + "requirement(s) (e.g. {}) — those links are skipped",
            outlineId, unresolved.size(), requirementCount, sample);
  }

  /**
   * Splits the coveredPointIds text on commas, strips each piece and drops empty ones, so " R1,
   * R2,,R3 " gives [R1, R2, R3]. Missing notes, a missing or blank field, or notes that fail to
   * parse all yield an empty list, so the item contributes no links.
   */
  private List<String> coveredPointIds(ProposalOutlineItem item) {
    if (item.getNotes() == null) {
      return List.of();
    }
    try {
      JsonNode notes = objectMapper.readTree(item.getNotes().data());
      JsonNode csv = notes.get("coveredPointIds");
      // asText on an object or array node returns empty text, so a non-text field is treated like
      // an absent one.
      if (csv == null || csv.asText().isBlank()) {
        return List.of();
      }
      return List.of(csv.asText().split(",")).stream()
              .map(String::strip)
              .filter(id -> !id.isEmpty())
              .toList();
    } catch (Exception e) {
      log.warn("Unreadable notes JSONB on item {} — no links from it", item.getId());
      return List.of();
    }
  }
}
