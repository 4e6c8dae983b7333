/*
 * Prompts of hierarchical outline generation. The skeleton prompt is the dynamic outline prompt
 * with the content sections fitted into the character budget and an instruction to plan only the
 * top-level groups and their sections (no subsections yet). The expansion prompt gives one
 * skeleton volume (with the sections to expand), the reading frame, the requirements those
 * sections cover and as much organized content as the budget allows, and asks for the sections
 * back with their subsections. Sections that did not fit are reported by name.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.OutlineClarificationAnswer;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.StructureProposal;
import com.calvitra.proposaloutline.frame.DocumentFrame;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only static helpers; both builders fit the organized content into whatever budget is left after
 * the fixed text and return the names of sections that did not fit.
 */
final class HierarchicalOutlinePrompts {

    /**
     * Appended after the full dynamic prompt, so its length is taken off the skeleton's content
     * budget before fitting.
     */
    static final String SKELETON_INSTRUCTION = """

            PLANNING PASS: produce ONLY the top-level groups ("volumes") and their direct sections
            ("children"). Give every section an empty "subsections" array; subsections are written
            in a later pass, one volume at a time. Keep each section's title, rationale and
            coveredPointIds.
            """;

    /**
     * The placeholders are filled positionally by formatted as label, mapping, group JSON,
     * requirements and content, so a literal percent sign added here would have to be written as a
     * double percent sign.
     */
    static final String EXPANSION_TEMPLATE = """
            You are completing one part of a proposal outline. Below is one top-level group with
            the sections planned for it. For EACH of these sections, keep its title and write its
            subsections (only where they genuinely decompose the section into writing tasks, at
            most one level), with rationale, complianceNotes, sowRequirements and evaluationFactor.

            DOCUMENT TYPE: %s
            HOW TO MAP THIS TYPE TO AN OUTLINE: %s

            GROUP TO EXPAND (JSON):
            %s

            REQUIREMENTS THESE SECTIONS COVER:
            %s
            ORGANIZED DOCUMENT CONTENT:
            %s
            Reply with STRICT JSON ONLY, in this shape:
            {"children":[{"title":"<section title, unchanged>","rationale":"...","coveredPointIds":[],
              "complianceNotes":"...","sowRequirements":"...","evaluationFactor":null,
              "subsections":[{"title":"...","rationale":"...","coveredPointIds":[],"complianceNotes":"...",
                              "sowRequirements":"...","evaluationFactor":null,"subsections":[]}]}],
             "risksAndAmbiguities":[]}
            """;

    private HierarchicalOutlinePrompts() {
    }

    /** A built prompt and the organized sections that did not fit into it. */
    record BuiltPrompt(String prompt, List<String> droppedSectionLabels) {
    }

    static BuiltPrompt buildSkeletonPrompt(Map<String, String> organizedSections, DocumentFrame frame,
                                           List<RequiredPoint> requiredPoints,
                                           List<OutlineClarificationAnswer> clarificationAnswers,
                                           StructureProposal structureProposal, int maxPromptChars) {
        // Built once with no content sections only to measure the fixed text; for example, a
        // 40,000-character limit with 6,000 characters of scaffolding and a 300-character
        // instruction leaves 33,700 characters for content.
        String scaffolding = ProposalOutlineGenerationService.buildDynamicOutlinePrompt(
                Map.of(), frame, requiredPoints, clarificationAnswers, structureProposal);
        Fitted fitted = fit(organizedSections, maxPromptChars - scaffolding.length() - SKELETON_INSTRUCTION.length());
        // The real prompt is rebuilt from the fitted sections, so dropped sections are absent and
        // truncated ones appear shortened.
        String prompt = ProposalOutlineGenerationService.buildDynamicOutlinePrompt(
                fitted.sections(), frame, requiredPoints, clarificationAnswers, structureProposal)
                + SKELETON_INSTRUCTION;
        return new BuiltPrompt(prompt, fitted.dropped());
    }

    static BuiltPrompt buildExpansionPrompt(String volumeJson, DocumentFrame frame, List<RequiredPoint> points,
                                            Map<String, String> organizedSections, int budgetChars) {
        StringBuilder requirements = new StringBuilder();
        for (RequiredPoint point : points) {
            // Each requirement becomes one "- id: text" line, and these lines count toward the
            // fixed length below.
            requirements.append("- ").append(point.id()).append(": ").append(point.text()).append('\n');
        }
        String label = frame == null ? "" : frame.displayLabel();
        String mapping = frame == null ? "" : frame.howToMapToOutline();
        // String.valueOf counts a null label or mapping as the four characters "null", which
        // formatted also prints; the "## name" lines added per section are not part of this count.
        int fixed = EXPANSION_TEMPLATE.length() + volumeJson.length() + requirements.length()
                + String.valueOf(label).length() + String.valueOf(mapping).length();
        // The remainder can be negative when the fixed text alone exceeds the budget; fit then
        // treats it as zero.
        Fitted fitted = fit(organizedSections, budgetChars - fixed);
        StringBuilder content = new StringBuilder();
        fitted.sections().forEach((name, text) -> content.append("## ").append(name).append('\n')
                .append(text).append("\n\n"));
        String prompt = EXPANSION_TEMPLATE.formatted(label, mapping, volumeJson, requirements, content);
        return new BuiltPrompt(prompt, fitted.dropped());
    }

    private record Fitted(Map<String, String> sections, List<String> dropped) {
    }

    private static Fitted fit(Map<String, String> organizedSections, int budget) {
        LinkedHashMap<String, String> blocks = new LinkedHashMap<>();
        if (organizedSections != null) {
            // Null section texts become empty strings, so neither the trimmer nor substring below
            // sees a null.
            organizedSections.forEach((name, text) -> blocks.put(name, text == null ? "" : text));
        }
        // The trimmer's report names the sections it dropped and, for each truncated section, how
        // many characters to remove.
        PromptBudgetTrimmer.TrimResult trimmed = PromptBudgetTrimmer.trimWithReport(blocks, Math.max(0, budget));
        LinkedHashMap<String, String> kept = new LinkedHashMap<>();
        blocks.forEach((name, text) -> {
            // Dropped sections are left out entirely; their names go back to the caller in the
            // returned list.
            if (trimmed.report().dropped().contains(name)) {
                return;
            }
            Integer cut = trimmed.report().truncatedBy().get(name);
            // The cut comes off the end, so a 1,000-character text truncated by 250 keeps its
            // first 750 characters; the max with zero keeps substring valid when the cut is larger
            // than the text.
            kept.put(name, cut == null ? text : text.substring(0, Math.max(0, text.length() - cut)));
        });
        // The kept map follows the iteration order of the caller's map, so an ordered input keeps
        // its section order.
        return new Fitted(kept, trimmed.report().dropped());
    }
}
