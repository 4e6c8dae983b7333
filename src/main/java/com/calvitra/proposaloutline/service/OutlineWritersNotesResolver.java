/*
 * Builds, for each given outline item id, the requirements linked to that item and its free-text
 * writer notes. resolve picks one requirement source per outline: if any requirement rows exist,
 * items are matched through the link table to active rows; otherwise required points are read from
 * the outline's structure JSON and matched to the point ids named in each item's notes. Either
 * path returns a function applied to every item, so outline-level lookups and parsing happen once
 * per call.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutline;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItem;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineItemRequirement;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineRequirement;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.RequirementStatus;
import com.calvitra.proposaloutline.dto.SectionWritersNotes;
import com.calvitra.proposaloutline.dto.SectionWritersNotes.LinkedRequirement;
import com.calvitra.proposaloutline.repository.ProposalOutlineItemRequirementRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRequirementRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.springframework.stereotype.Service;

/**
 * Rebuilds the {@link SectionWritersNotes} attached to outline items.
 *
 * <p>Linked requirements come from the outline's active requirement rows and
 * its link table. Outlines without requirement rows fall back to the required
 * points in the outline's structure data, matched by each item's covered
 * point ids.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class OutlineWritersNotesResolver {

    /**
     * Goes between capitalized categories in a type label; the shown callers pass at most one
     * category, so it only matters for longer lists.
     */
    private static final String CATEGORY_SEPARATOR = "; ";

    private final ProposalOutlineRequirementRepository requirementRepository;
    private final ProposalOutlineItemRequirementRepository linkRepository;
    private final OutlineRequirementDtoMapper dtoMapper;
    private final ObjectMapper objectMapper;

    public Map<Integer, SectionWritersNotes> resolve(ProposalOutline outline, Integer workspaceId,
            List<ProposalOutlineItem> items) {
        // Rows of any status count here, so an outline whose rows are all inactive still takes the
        // linked path and ends up with no requirements on any item.
        List<ProposalOutlineRequirement> rows =
                requirementRepository.findByOutlineId(outline.getId(), workspaceId);

        // Only the chosen branch is evaluated, so the structure JSON is parsed only for outlines
        // without requirement rows.
        Function<ProposalOutlineItem, List<LinkedRequirement>> requirementsFrom = rows.isEmpty()
                ? coveredPointsOf(requiredPointsByLabel(outline))
                : linkedRequirementsOf(outline.getId(), workspaceId, rows);

        var notesByItem = new java.util.HashMap<Integer, SectionWritersNotes>();
        for (ProposalOutlineItem item : items) {
            // Every item gets an entry, even one with no requirements and no notes; an item id
            // seen twice keeps the later item's notes.
            notesByItem.put(item.getId(),
                    new SectionWritersNotes(requirementsFrom.apply(item), writersNotesOf(item)));
        }
        return notesByItem;
    }

    /* ------------------------- structured outlines ------------------------- */

    private Function<ProposalOutlineItem, List<LinkedRequirement>> linkedRequirementsOf(Integer outlineId,
            Integer workspaceId, List<ProposalOutlineRequirement> rows) {
        var typeNames = new java.util.HashMap<Integer, String>();
        dtoMapper.typesFor(workspaceId, rows)
                .forEach((typeId, type) -> typeNames.put(typeId, type.getName()));

        // Non-active rows are left out here, so links to them are dropped later; a repeated row id
        // would make toMap throw.
        var activeById = rows.stream()
                .filter(row -> RequirementStatus.ACTIVE.name().equals(row.getStatus()))
                .collect(Collectors.toMap(ProposalOutlineRequirement::getId, Function.identity()));

        var requirementIdsByItem = new java.util.HashMap<Integer, List<Integer>>();
        // Groups requirement ids by item id in link order; a link repeated in the table yields a
        // repeated requirement.
        for (ProposalOutlineItemRequirement link : linkRepository.findByOutlineId(outlineId, workspaceId)) {
            requirementIdsByItem.computeIfAbsent(link.getOutlineItemId(), k -> new ArrayList<>())
                    .add(link.getRequirementId());
        }

        // Ids that are unknown or inactive are filtered out and the rest are ordered by their
        // order index. A row whose type has no looked-up name is labelled General.
        return item -> requirementIdsByItem.getOrDefault(item.getId(), List.of()).stream()
                .map(activeById::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(ProposalOutlineRequirement::getOrderIndex))
                .map(row -> new LinkedRequirement(row.getRefLabel(),
                        typeNames.getOrDefault(row.getRequirementTypeId(), "General"),
                        row.getRestatedText()))
                .toList();
    }

    /* --------------------------- legacy outlines --------------------------- */

    private Function<ProposalOutlineItem, List<LinkedRequirement>> coveredPointsOf(
            Map<String, LinkedRequirement> requirementsByLabel) {
        return item -> {
            JsonNode notes = readNotes(item);
            if (notes == null) {
                return List.of();
            }
            // The set drops repeated ids while keeping first-seen order, and ids with no required
            // point of that label are skipped. A missing or non-text coveredPointIds field is
            // passed on as an empty string.
            var ids = new LinkedHashSet<>(
                    ProposalOutlineService.splitCoveredPointIds(textOf(notes, "coveredPointIds")));
            return ids.stream()
                    .map(requirementsByLabel::get)
                    .filter(Objects::nonNull)
                    .toList();
        };
    }

    private Map<String, LinkedRequirement> requiredPointsByLabel(ProposalOutline outline) {
        // Keyed by point id; when two points share an id, the first one read wins.
        return readRequiredPoints(outline).stream()
                .collect(Collectors.toMap(RequiredPoint::id, OutlineWritersNotesResolver::fromRequiredPoint,
                        (first, second) -> first));
    }

    private static LinkedRequirement fromRequiredPoint(RequiredPoint point) {
        // A blank category gives an empty type label. Otherwise the category is trimmed and each
        // word capitalized, so ' technical approach ' becomes 'Technical Approach'.
        List<String> categories = StringUtils.isBlank(point.category())
                ? List.of() : List.of(point.category().trim());
        return new LinkedRequirement(point.id(), typeOf(categories),
                java.util.Objects.toString(point.text(), ""));
    }

    private List<RequiredPoint> readRequiredPoints(ProposalOutline outline) {
        if (outline.getOutlineData() == null) {
            return List.of();
        }
        try {
            FlatOutlineStructureDto structure =
                    objectMapper.readValue(outline.getOutlineData().data(), FlatOutlineStructureDto.class);
            // Missing outline data, a null point list or JSON that fails to parse all yield no
            // points, so every item then gets an empty requirement list.
            return structure.getRequiredPoints() == null ? List.of() : structure.getRequiredPoints();
        } catch (JsonProcessingException e) {
            log.warn("Unreadable outline data on outline {}; its writers notes get no requirements",
                    outline.getId(), e);
            return List.of();
        }
    }

    /* --------------------------- shared helpers --------------------------- */

    private List<String> writersNotesOf(ProposalOutlineItem item) {
        JsonNode notes = readNotes(item);
        if (notes == null) {
            return List.of();
        }
        // Compliance notes come before SOW requirements, and a field that is missing, not text or
        // blank is left out rather than added as an empty entry.
        return Stream.of("complianceNotes", "sowRequirements")
                .map(field -> textOf(notes, field))
                .filter(StringUtils::isNotBlank)
                .toList();
    }

    private JsonNode readNotes(ProposalOutlineItem item) {
        if (item.getNotes() == null) {
            return null;
        }
        try {
            JsonNode node = objectMapper.readTree(item.getNotes().data());
            // Only a JSON object counts as notes; an array, a scalar or a null result is treated
            // like absent notes.
            return node != null && node.isObject() ? node : null;
        } catch (JsonProcessingException e) {
            log.warn("Unreadable notes on outline item {}; its writers notes are left out",
                    item.getId(), e);
            return null;
        }
    }

    private static String typeOf(List<String> categories) {
        return categories.stream()
                .map(WordUtils::capitalize)
                .collect(Collectors.joining(CATEGORY_SEPARATOR));
    }

    private static String textOf(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // A missing field resolves to a missing node, and a number or object is not textual, so
        // both read as an empty string.
        return value.isTextual() ? value.asText() : "";
    }
}
