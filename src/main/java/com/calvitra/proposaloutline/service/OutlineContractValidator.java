/*
 * Checks a generated outline against the structural contract the outline prompts state: it has
 * rows; every title is filled; levels start at 1, never skip a level going down and never pass
 * MAX_LEVEL; every top-level group has at least one section; a confirmed top-level structure is
 * followed (same group titles, same order); and covered requirement ids are real ids, or absent
 * when the ids were withheld from the model. Each broken rule is one Violation, and
 * toFeedbackPrompt turns them into a corrective instruction for the model.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.StructureProposal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class OutlineContractValidator {

    /** Deepest level an outline row may have: top-level group, section, subsection. */
    static final int MAX_LEVEL = 3;

    /** Whether the prompt that produced the outline showed the model the requirement ids. */
    public enum RequirementIdVisibility {
        /** The model saw the ids and may cite them in coveredPointIds. */
        VISIBLE_TO_MODEL,
        /** The model saw no ids, so any id it cites is invented. */
        WITHHELD_FROM_MODEL
    }

    /** One broken rule: its name and what was wrong. */
    public record Violation(String rule, String message) {
    }

    /** Validation with the requirement ids shown to the model. */
    public List<Violation> validate(FlatOutlineStructureDto structure, List<RequiredPoint> requiredPoints,
                                    StructureProposal confirmedStructure) {
        return validate(structure, requiredPoints, confirmedStructure, RequirementIdVisibility.VISIBLE_TO_MODEL);
    }

    /** Every rule the outline breaks, in rule order; empty when the contract is met. */
    public List<Violation> validate(FlatOutlineStructureDto structure, List<RequiredPoint> requiredPoints,
                                    StructureProposal confirmedStructure, RequirementIdVisibility visibility) {
        List<Violation> violations = new ArrayList<>();
        List<FlatOutlineSectionDto> rows = structure == null || structure.getSections() == null
                ? List.of() : structure.getSections().stream().filter(Objects::nonNull).toList();
        if (rows.isEmpty()) {
            violations.add(new Violation("EMPTY_OUTLINE", "The outline has no sections."));
            return violations;
        }

        long blankTitles = rows.stream().filter(row -> row.getTitle() == null || row.getTitle().isBlank()).count();
        if (blankTitles > 0) {
            violations.add(new Violation("BLANK_TITLE", blankTitles + " section(s) have no title."));
        }

        checkLevels(rows, violations);
        checkEmptyGroups(rows, violations);
        checkConfirmedStructure(rows, confirmedStructure, violations);
        checkPointIds(rows, requiredPoints, visibility, violations);
        return violations;
    }

    private void checkLevels(List<FlatOutlineSectionDto> rows, List<Violation> violations) {
        Integer first = rows.get(0).getLevel();
        if (first == null || first != 1) {
            violations.add(new Violation("FIRST_ROW_NOT_TOP_LEVEL", "The outline must start with a top-level group."));
        }
        int previous = 0;
        boolean skipped = false;
        boolean tooDeep = false;
        for (FlatOutlineSectionDto row : rows) {
            int level = row.getLevel() == null ? 1 : row.getLevel();
            if (level > previous + 1) {
                skipped = true;
            }
            if (level > MAX_LEVEL) {
                tooDeep = true;
            }
            previous = level;
        }
        if (skipped) {
            violations.add(new Violation("LEVEL_SKIPPED", "A section is nested more than one level below the row above it."));
        }
        if (tooDeep) {
            violations.add(new Violation("MAX_DEPTH_EXCEEDED", "Sections are nested deeper than " + MAX_LEVEL + " levels."));
        }
    }

    private void checkEmptyGroups(List<FlatOutlineSectionDto> rows, List<Violation> violations) {
        List<String> empty = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Integer level = rows.get(i).getLevel();
            if (level != null && level == 1) {
                boolean hasChild = i + 1 < rows.size() && rows.get(i + 1).getLevel() != null
                        && rows.get(i + 1).getLevel() > 1;
                if (!hasChild) {
                    empty.add(rows.get(i).getTitle());
                }
            }
        }
        // A single top-level group without sections is a flat outline, which is allowed.
        long groups = rows.stream().filter(row -> row.getLevel() != null && row.getLevel() == 1).count();
        if (!empty.isEmpty() && groups > 1 && empty.size() == groups) {
            violations.add(new Violation("GROUPS_WITHOUT_SECTIONS",
                    "No top-level group has any section: " + String.join(", ", empty)));
        }
    }

    private void checkConfirmedStructure(List<FlatOutlineSectionDto> rows, StructureProposal confirmed,
                                         List<Violation> violations) {
        if (confirmed == null || confirmed.groups() == null || confirmed.groups().isEmpty()) {
            return;
        }
        List<String> expected = confirmed.groups().stream().map(StructureProposal.StructureGroup::title)
                .filter(Objects::nonNull).map(OutlineContractValidator::normalize).toList();
        List<String> actual = rows.stream().filter(row -> row.getLevel() != null && row.getLevel() == 1)
                .map(FlatOutlineSectionDto::getTitle).filter(Objects::nonNull)
                .map(OutlineContractValidator::normalize).toList();
        if (!expected.equals(actual)) {
            violations.add(new Violation("CONFIRMED_STRUCTURE_NOT_FOLLOWED",
                    "The top-level groups must be exactly, in order: " + confirmed.groups().stream()
                            .map(StructureProposal.StructureGroup::title).collect(Collectors.joining(" | "))));
        }
    }

    private void checkPointIds(List<FlatOutlineSectionDto> rows, List<RequiredPoint> requiredPoints,
                               RequirementIdVisibility visibility, List<Violation> violations) {
        Set<String> cited = new LinkedHashSet<>();
        rows.stream().map(FlatOutlineSectionDto::getCoveredPointIds).filter(Objects::nonNull).forEach(cited::addAll);
        if (cited.isEmpty()) {
            return;
        }
        if (visibility == RequirementIdVisibility.WITHHELD_FROM_MODEL) {
            violations.add(new Violation("INVENTED_POINT_IDS",
                    "coveredPointIds must be empty: requirement ids are assigned later. Found: " + cited));
            return;
        }
        Set<String> known = requiredPoints == null ? Set.of() : requiredPoints.stream().map(RequiredPoint::id)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        List<String> unknown = cited.stream().filter(id -> !known.contains(id)).toList();
        if (!unknown.isEmpty()) {
            violations.add(new Violation("UNKNOWN_POINT_IDS",
                    "coveredPointIds cite ids that are not requirements: " + unknown));
        }
    }

    /** The corrective instruction listing every violation, appended to the original prompt. */
    public String toFeedbackPrompt(List<Violation> violations) {
        StringBuilder sb = new StringBuilder(
                "YOUR PREVIOUS OUTLINE BROKE THESE RULES. Return the complete corrected outline in the same JSON shape:\n");
        for (Violation violation : violations) {
            sb.append("- ").append(violation.rule()).append(": ").append(violation.message()).append('\n');
        }
        return sb.toString();
    }

    private static String normalize(String title) {
        return title.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
