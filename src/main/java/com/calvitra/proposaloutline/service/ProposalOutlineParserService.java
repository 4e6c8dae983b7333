/*
 * Reads the outline model's JSON reply. Both reply shapes are accepted: the legacy
 * {"outline":{"volumes":[{..."sections":[...]}]}} form and the dynamic {"volumes":[{..."children":[...]}]}
 * form, where nesting is under "sections", "children" or "subsections". The volumes and their
 * sections become the flat outline rows (volume level 1, one level deeper per nesting) numbered in
 * document order; risks come from "risksAndAmbiguities", with an unknown type read as
 * AMBIGUOUS_REQUIREMENT. A reply that cannot be read at all raises OutlineParsingException.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityType;
import com.calvitra.proposaloutline.exception.OutlineParsingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ProposalOutlineParserService {

    /**
     * Checked in this order on every node, and all three keys are walked. A node that has both
     * "sections" and "children" therefore gets its "sections" rows first and its "children" rows
     * after them, all at the same level.
     */
    private static final String[] CHILD_KEYS = {"sections", "children", "subsections"};

    private final OutlineJsonRecovery jsonRecovery;
    private final ObjectMapper objectMapper;

    /**
     * The flat outline in the reply.
     *
     * @throws OutlineParsingException when the reply is not readable JSON or holds no volumes array
     */
    public FlatOutlineStructureDto parseToFlatStructure(String responseJson, LlmCallAttribution attribution) {
        JsonNode root = jsonRecovery.parse(responseJson, JsonNode.class, "outline-parse", attribution);
        // A reply whose top level is an array or a scalar is refused here, before any volumes
        // lookup.
        if (root == null || !root.isObject()) {
            throw new OutlineParsingException("Outline response is not a JSON object");
        }
        // path() never returns null, so this chain is safe on any shape. When both forms are
        // present, the legacy "outline.volumes" array wins.
        JsonNode volumes = root.path("outline").path("volumes");
        if (!volumes.isArray()) {
            volumes = root.path("volumes");
        }
        if (!volumes.isArray()) {
            throw new OutlineParsingException("Outline response has no volumes");
        }
        List<FlatOutlineSectionDto> rows = new ArrayList<>();
        // A one-element array, so the recursive addChildren calls share one counter and advance
        // it. orderIndex is the row's position in a depth-first walk across all volumes: for
        // example volume A is 0, its section is 1, that section's child is 2 and volume B is 3.
        int[] order = {0};
        for (JsonNode volume : volumes) {
            rows.add(row(volume, 1, order[0]++));
            addChildren(volume, 2, rows, order);
        }
        // The alignment summary is always read from the top-level object, in both reply shapes.
        return FlatOutlineStructureDto.builder()
                .sections(rows)
                .alignmentSummary(text(root, "alignmentSummary"))
                .build();
    }

    /** The risks and ambiguities in the reply; empty when it has none or cannot be read. */
    public List<RiskAmbiguityDto> parseRisksAndAmbiguities(String responseJson) {
        if (responseJson == null || responseJson.isBlank()) {
            return List.of();
        }
        JsonNode root;
        try {
            // The plain ObjectMapper is used here, and any read failure is logged and turned into
            // an empty list. The outline parse above raises instead.
            root = objectMapper.readTree(responseJson);
        } catch (Exception e) {
            log.warn("Could not read risks from the outline response: {}", e.getMessage());
            return List.of();
        }
        JsonNode risks = root == null ? null : root.path("risksAndAmbiguities");
        // A missing or non-array "risksAndAmbiguities" also gives an empty list.
        if (risks == null || !risks.isArray()) {
            return List.of();
        }
        List<RiskAmbiguityDto> result = new ArrayList<>();
        for (JsonNode risk : risks) {
            String description = text(risk, "description");
            // Entries without a non-blank description are skipped entirely, whatever their type or
            // recommendation.
            if (description == null || description.isBlank()) {
                continue;
            }
            result.add(RiskAmbiguityDto.builder()
                    .type(riskType(text(risk, "type")))
                    .description(description)
                    .recommendation(text(risk, "recommendation"))
                    .build());
        }
        return result;
    }

    /**
     * Pre-order walk: each child row is added before its own children, so rows come out in reading
     * order, with the level rising by one per nesting step.
     */
    private void addChildren(JsonNode parent, int level, List<FlatOutlineSectionDto> rows, int[] order) {
        for (String key : CHILD_KEYS) {
            JsonNode children = parent.get(key);
            if (children != null && children.isArray()) {
                for (JsonNode child : children) {
                    rows.add(row(child, level, order[0]++));
                    addChildren(child, level + 1, rows, order);
                }
            }
        }
    }

    private FlatOutlineSectionDto row(JsonNode node, int level, int orderIndex) {
        List<String> covered = new ArrayList<>();
        // A missing or non-array "coveredPointIds" gives an empty list, never null. JSON nulls and
        // blank ids are dropped, and numeric ids are kept as their text.
        JsonNode ids = node.get("coveredPointIds");
        if (ids != null && ids.isArray()) {
            ids.forEach(id -> {
                if (!id.isNull() && !id.asText().isBlank()) {
                    covered.add(id.asText());
                }
            });
        }
        return FlatOutlineSectionDto.builder()
                .title(text(node, "title"))
                .level(level)
                .orderIndex(orderIndex)
                .sectionId(text(node, "sectionId"))
                .pageLimit(text(node, "pageLimit"))
                .rationale(text(node, "rationale"))
                .evaluationFactor(text(node, "evaluationFactor"))
                .sowRequirements(text(node, "sowRequirements"))
                .complianceNotes(text(node, "complianceNotes"))
                .coveredPointIds(covered)
                .build();
    }

    private static String text(JsonNode node, String field) {
        // A missing field or a JSON null gives null. Any other node gives asText, so the number 5
        // becomes "5" and an object or array becomes an empty string.
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static RiskAmbiguityType riskType(String value) {
        if (value != null) {
            try {
                // The value is trimmed and upper-cased, so " ambiguous_requirement " still matches
                // AMBIGUOUS_REQUIREMENT. A name outside the enum falls through to that same
                // default below.
                return RiskAmbiguityType.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                log.debug("Unknown risk type {}", value);
            }
        }
        return RiskAmbiguityType.AMBIGUOUS_REQUIREMENT;
    }
}
