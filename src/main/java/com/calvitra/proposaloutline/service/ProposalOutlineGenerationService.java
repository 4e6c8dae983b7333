/*
 * Builds LLM prompts for proposal outlines on two paths, runs each call with a timeout, a
 * heartbeat and one retry, then parses the reply and checks it against a contract. The legacy path
 * packs classified solicitation sections under a fixed prompt. Sections L, M, C, H and B go first,
 * then other recognised types, then requirement sentences salvaged from Other/Boilerplate content.
 * The dynamic path frames the document type, the confirmed top-level groups, a requirement digest
 * and the user's clarification answers around the organized content. Both paths cut section
 * content to a character budget through one shared trimming step, which logs and notifies whenever
 * content is lost. The generateAndParseValidated entry points then validate the parsed outline,
 * regenerate once with violation feedback, and keep whichever attempt is not worse.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.llmcall.LlmInvocation;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.OutlineClarificationAnswer;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.StructureProposal;
import com.calvitra.proposaloutline.exception.OutlineLlmFailureException;
import com.calvitra.proposaloutline.frame.DocumentFrame;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;
import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;
import com.calvitra.technicalalignment.service.LLMService;

import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Service that builds the proposal-outline generation prompt and calls the LLM.
 */
@Service
public class ProposalOutlineGenerationService {

    private static final Logger log = LoggerFactory.getLogger(ProposalOutlineGenerationService.class);

    // Base prompt template for outline generation
    private static final String BASE_PROMPT = """
        You are a Federal Proposal Manager expert with 20 years of experience winning government contracts.
        Your task is to create a detailed, multi-level proposal outline from the provided solicitation documents.

        CRITICAL INSTRUCTION:
        The proposal structure (Volume numbers, Section titles) MUST STRICTLY follow "Section L" (Instructions).
        The content focus and win themes within those sections MUST be derived from "Section M" (Evaluation Factors).

        Step-by-Step Analysis Process:
        1. EXTRACT STRUCTURE: Scan "Section L" to determine the required Volume and Section hierarchy.
           For each volume, identify ALL required sections and sub-topics mentioned.
        2. MAP EVALUATION: For every section found in L, find the corresponding scoring criteria in "Section M".
           Every evaluation factor should map to at least one section in the outline.
        3. MAP REQUIREMENTS: Identify technical requirements in "Section C" (PWS/SOW) that belong in each section.
           Break down broad requirements into specific subsections (e.g., "Technical Approach" should have
           subsections for each major requirement area).
        4. IDENTIFY CONSTRAINTS: Note any page limits or formatting constraints found in Section L.
        5. ADD DEPTH: For each major section, create subsections that break down the topic into actionable
           writing assignments. A section like "Technical Approach" should have 3-6 subsections covering
           specific capability areas, methodologies, tools, or deliverables mentioned in the solicitation.

        OUTLINE DEPTH AND DETAIL REQUIREMENTS:
        - The outline MUST have exactly 3 levels of hierarchy: volumes (level 1), sections (level 2),
          and subsections (level 3).
        - Each volume MUST contain 3-8 sections.
        - Most sections SHOULD contain 2-5 subsections that break the topic into specific, actionable parts.
        - Size the outline to the document: enough sections that no section is left covering
          unrelated topics, and no padding beyond what the content supports.
        - Do NOT create a shallow outline with only volumes and top-level sections.
        - Every evaluation factor from Section M should be traceable to a specific section or subsection.

        Analyze the classified sections below and generate a hierarchical proposal outline that:
        1. Aligns instructions (Section L) with evaluation criteria (Section M)
        2. Maps requirements from statement of work (Section C) to technical approach
        3. Incorporates special clauses (Section H) and pricing requirements (Section B)
        4. Identifies risks, ambiguities, and gaps that need clarification
        5. Provides a clear, actionable structure for the proposal team

        Create a proposal outline with:
        - Volumes (e.g., Volume I: Technical Proposal, Volume II: Management, Volume III: Pricing)
        - Sections within each volume (with section IDs like "1", "1.1", "1.1.1")
        - Subsections within each section that break topics into specific writing tasks
        - For each section/subsection: title, evaluation factor weights (if applicable), SOW requirement
          mappings, and compliance notes derived from the actual document content
        - A summary of how Section L and M align
        - A list of risks and ambiguities with recommendations

        Return ONLY valid JSON with no additional text or explanation.
        """;

    /**
     * Appended after the section bodies in every legacy prompt and counted in legacyScaffolding,
     * so its length comes straight off the room left for section content. The JSON shape it shows
     * is what the model is asked to return, and parserService.parseToFlatStructure has to read
     * whatever comes back.
     */
    private static final String OUTPUT_FORMAT = """

        OUTPUT FORMAT:
        Return a JSON object with this exact structure. Note how subsections are fully populated arrays,
        NOT empty or placeholder arrays:
        {
          "outline": {
            "volumes": [
              {
                "title": "Volume I: Technical Proposal",
                "pageLimit": "50",
                "sections": [
                  {
                    "sectionId": "1",
                    "title": "Technical Approach",
                    "rationale": "Section L.4.2.1 requires a detailed technical approach",
                    "evaluationFactor": "Technical Approach - Most Important",
                    "sowRequirements": "PWS 3.1, 3.2, 3.3",
                    "complianceNotes": "Must address all tasks in SOW Section 3",
                    "subsections": [
                      {
                        "sectionId": "1.1",
                        "title": "Understanding of Requirements",
                        "rationale": "Section L.4.2.1(a)",
                        "evaluationFactor": null,
                        "sowRequirements": "PWS 3.1",
                        "complianceNotes": "Demonstrate understanding of the mission objectives",
                        "subsections": []
                      },
                      {
                        "sectionId": "1.2",
                        "title": "Proposed Methodology",
                        "rationale": "Section L.4.2.1(b)",
                        "evaluationFactor": null,
                        "sowRequirements": "PWS 3.2, 3.3",
                        "complianceNotes": "Detail step-by-step approach for each task area",
                        "subsections": []
                      },
                      {
                        "sectionId": "1.3",
                        "title": "Tools and Technology",
                        "rationale": "Section L.4.2.1(c)",
                        "evaluationFactor": null,
                        "sowRequirements": "PWS 3.4",
                        "complianceNotes": "Identify all tools, platforms, and technologies",
                        "subsections": []
                      }
                    ]
                  },
                  {
                    "sectionId": "2",
                    "title": "Management Approach",
                    "rationale": "Section L.4.2.2",
                    "evaluationFactor": "Management Approach - Important",
                    "sowRequirements": "PWS 4.0",
                    "complianceNotes": "Must include org chart and key personnel",
                    "subsections": [
                      {
                        "sectionId": "2.1",
                        "title": "Project Management Plan",
                        "rationale": "Section L.4.2.2(a)",
                        "evaluationFactor": null,
                        "sowRequirements": "PWS 4.1",
                        "complianceNotes": "Include schedule, milestones, and risk mitigation",
                        "subsections": []
                      },
                      {
                        "sectionId": "2.2",
                        "title": "Staffing and Key Personnel",
                        "rationale": "Section L.4.2.2(b)",
                        "evaluationFactor": null,
                        "sowRequirements": "PWS 4.2",
                        "complianceNotes": "Provide resumes for all key personnel",
                        "subsections": []
                      }
                    ]
                  }
                ]
              }
            ]
          },
          "alignmentSummary": "Section L requires three volumes...",
          "risksAndAmbiguities": [
            {
              "type": "AMBIGUOUS_REQUIREMENT",
              "description": "Section C paragraph 3.2.1 references...",
              "recommendation": "Submit a question to the Contracting Officer..."
            }
          ]
        }

        CRITICAL RULES FOR OUTPUT:
        - The example above is for illustration ONLY. Generate YOUR outline from the actual document content above.
        - Every section that has sub-topics MUST include a populated "subsections" array with concrete entries.
        - Do NOT use "subsections": [] for sections that clearly have sub-requirements in the solicitation.
        - Do NOT return placeholder text like "<VOLUME_TITLE>" — use actual titles from the documents.
        - Each volume must have multiple sections, and most sections must have subsections.
        - The "type" field in risksAndAmbiguities must be one of: AMBIGUOUS_REQUIREMENT, MISSING_INFORMATION,
          CONFLICTING_REQUIREMENTS, COMPLIANCE_RISK, SCOPE_GAP.
        """;

    // Separator and prefix constants for prompt building
    private static final String DOCUMENT_TYPE_LABEL = "\n\nDOCUMENT TYPE: ";
    /**
     * These labels are concatenated in a fixed order by buildDynamicOutlinePrompt; each starts
     * with a newline so the frame value that follows sits on its own line.
     */
    private static final String MAP_TO_OUTLINE_LABEL = "\nHOW TO MAP THIS TYPE TO AN OUTLINE: ";
    private static final String WHERE_POINTS_LIVE_LABEL = "\nWHERE REQUIRED POINTS LIVE: ";
    /**
     * Emitted only when buildConfirmedStructureBlock finds at least one group; otherwise the
     * prompt carries no structure block at all.
     */
    private static final String CONFIRMED_STRUCTURE_HEADER =
            "\n\nCONFIRMED TOP-LEVEL STRUCTURE (produce exactly these top-level groups, in order):\n";

    // The requirement set the outline must cover, rendered as a per-source-section digest (counts +
    // a few examples) rather than the individual requirements with their ids.
    private static final String REQUIREMENT_DIGEST_LABEL =
            "\n\nREQUIREMENTS THIS PROPOSAL MUST ANSWER, grouped by source section and category "
            + "(section | category | how many | example requirements):\n";
    /**
     * Follows the requirement digest; each section is then rendered as a "## name" heading line
     * followed by its content.
     */
    private static final String ORGANIZED_CONTENT_LABEL = "\nORGANIZED DOCUMENT CONTENT:\n";
    /**
     * Added only when at least one clarification answer survives the filtering in
     * buildUserGuidanceBlock, so an empty header never reaches the model.
     */
    private static final String USER_GUIDANCE_HEADER =
            "\n\nUSER GUIDANCE (answers the user gave to clarification questions — honor these):\n";
    /**
     * Written after every section's content on both paths. truncatedContentOrOriginal subtracts
     * this same constant's length, so the two stay consistent as long as both use it.
     */
    private static final String SECTION_CONTENT_SEPARATOR = "\n\n";
    /**
     * Sits between the first attempt's full prompt and the validator's feedback text in the
     * corrective retry.
     */
    private static final String PROMPT_FEEDBACK_SEPARATOR = "\n\n";

    /**
     * Server-log note written when source content had to be truncated or dropped to fit the
     * prompt budget.
     */
    private static final String TRIM_NOTE_PREFIX =
            "Source content exceeded the AI limit; lower-priority content was trimmed";

    /** Plain-English version of the trim note, sent as a progress notification. */
    private static final String TRIM_NOTE_USER_MESSAGE =
            "Your document is large, so some lower-priority sections were summarized to keep things moving";
    /**
     * Together these build the log detail, for example "dropped: Section H; truncated: Section C",
     * with a clause present only when its list is non-empty.
     */
    private static final String TRIM_NOTE_DROPPED_LABEL = "dropped: ";
    private static final String TRIM_NOTE_TRUNCATED_LABEL = "truncated: ";
    private static final String TRIM_NOTE_SEPARATOR = "; ";

    /**
     * Dynamic-path base prompt — framing aimed at any document type, telling the model to skip
     * US-federal L/M/C assumptions unless the frame says otherwise.
     */
    static final String DYNAMIC_BASE_PROMPT = """
        You are a competition-winning proposal author with deep expertise across government, commercial,
        grant, healthcare, and research procurement. Build a proposal outline DIRECTLY FROM THE
        DOCUMENT'S OWN CONTENT, guided by the FRAME for this document type and the CONFIRMED
        TOP-LEVEL STRUCTURE below.
        Do NOT assume US federal Section L/M/C structure unless the frame tells you to.

        OUTLINE DEPTH AND HIERARCHY REQUIREMENTS:
        - Use the CONFIRMED TOP-LEVEL STRUCTURE below for the top level: produce exactly those
          top-level groups, in that order, with their exact titles. If no tier is given, produce a
          flat list of top-level sections.
        - The outline may have up to 3 levels total. Add sections and (where useful) subsections
          under each top-level group to break the topic into specific, actionable writing tasks.
        - SIZE THE OUTLINE TO THE REQUIREMENT SET, using the counts in the requirement groups
          above: a short document needs a handful of nodes, a large solicitation needs many more.
          No section should be left answering dozens of unrelated requirements, and do not pad a
          small requirement set to look substantial.

        STEP-BY-STEP METHOD:
        1. FOLLOW STRUCTURE: Create the top-level groups exactly as listed in the CONFIRMED
           TOP-LEVEL STRUCTURE. Do not invent, drop, rename, or reorder them.
        2. COVER THE REQUIREMENT GROUPS: Every requirement group listed must have somewhere in the
           outline that answers it. Weight the outline by how many requirements each group holds —
           a group with many requirements deserves more sections than one with few. Do NOT list
           requirement ids; a later pass maps individual requirements to your sections, and it can
           only work with sections that exist.
        3. DECOMPOSE REQUIREMENTS: Break broad requirement groups into sections/subsections that
           decompose them into specific topics or tasks.
        4. CAPTURE CONSTRAINTS: Note any page limits or formatting constraints in the pageLimit field
           at the top-level-group level.
        5. VERIFY COVERAGE: Before outputting, confirm every requirement group has a section that
           answers it and every top-level group from the confirmed structure is present.
        """;

    // The example JSON below illustrates the shape only; it is not a depth requirement.
    static final String DYNAMIC_OUTPUT_FORMAT = """
        Reply with STRICT JSON ONLY (no markdown fences, no commentary), in this exact shape.
        The example below illustrates the JSON shape only, at its deepest possible nesting —
        it is NOT a depth requirement. Follow the CONFIRMED TOP-LEVEL STRUCTURE and the actual
        content for how many levels and how much nesting your outline actually needs; a flat
        top-level list, or top-level groups with no subsections, is valid when that's what the
        confirmed structure and content call for:
        {
          "volumes": [
            {
              "title": "Volume I: Technical Proposal",
              "pageLimit": "50 pages",
              "level": 1,
              "orderIndex": 1,
              "children": [
                {
                  "title": "Technical Approach",
                  "level": 2,
                  "orderIndex": 1,
                  "rationale": "Required by frame instruction §3.1 to demonstrate technical capability",
                  "coveredPointIds": [],
                  "complianceNotes": "Must address all requirements in the identified section",
                  "sowRequirements": "SOW Section 3.1, 3.2",
                  "evaluationFactor": "Technical Approach — Most Important",
                  "subsections": [
                    {
                      "title": "Understanding of Requirements",
                      "level": 3,
                      "orderIndex": 2,
                      "rationale": "Demonstrates comprehension of mission objectives",
                      "coveredPointIds": [],
                      "complianceNotes": "Address the core mission understanding",
                      "sowRequirements": "SOW 3.1",
                      "evaluationFactor": null,
                      "subsections": []
                    },
                    {
                      "title": "Proposed Methodology",
                      "level": 3,
                      "orderIndex": 3,
                      "rationale": "Describes the step-by-step approach for each task area",
                      "coveredPointIds": [],
                      "complianceNotes": "Detail approach for each deliverable",
                      "sowRequirements": "SOW 3.2",
                      "evaluationFactor": null,
                      "subsections": []
                    }
                  ]
                }
              ]
            }
          ],
          "risksAndAmbiguities": [
            {"type": "AMBIGUOUS_REQUIREMENT", "description": "...", "recommendation": "..."}
          ],
          "alignmentSummary": "<one-line summary of how the outline addresses the document requirements>"
        }

        CRITICAL OUTPUT RULES:
        - This prompt describes the requirements as a DIGEST (counts and examples per source
          section), not as a list of ids. You therefore have no ids to copy: every section's
          coveredPointIds MUST be []. Never invent an id and never number one yourself.
          Requirement ids are assigned in a later pass that sees every requirement in full.
        - Do not emit a requiredPoints key at all. The requirement set is server-owned; a list
          you write would replace it with your own numbering.
        - The digest format, the absence of requirement ids, and anything else about how this
          prompt presents its input are NOT risks — never report them in risksAndAmbiguities. A
          reader of the finished outline sees that list and has no idea what a digest is.
        - The "type" field in risksAndAmbiguities must be one of: AMBIGUOUS_REQUIREMENT,
          MISSING_INFORMATION, CONFLICTING_REQUIREMENTS, COMPLIANCE_RISK, SCOPE_GAP.
        - Only add subsections where they genuinely decompose a section into concrete writing
          tasks — do NOT pad sections with empty or filler subsections just to add depth.
        - Not every top-level group needs sections beyond itself, and not every section needs
          subsections; a flatter structure is correct when the confirmed structure and content
          don't call for deeper nesting.
        """;

    /** Ceiling on the requirement digest rendered into a prompt. */
    private static final int MAX_DIGEST_CHARS = 20_000;

    // Version marker prepended to every dynamic prompt.
    private static final String DYNAMIC_PROMPT_VERSION_PREFIX = "1.2.0\n";

    /** Overload for callers without a confirmed structure. */
    static String buildDynamicOutlinePrompt(
            Map<String, String> organizedSections,
            DocumentFrame frame,
            List<RequiredPoint> requiredPoints,
            List<OutlineClarificationAnswer> clarificationAnswers) {
        // Passing null for the structure makes buildConfirmedStructureBlock return an empty
        // string, so the prompt has no confirmed-structure block.
        return buildDynamicOutlinePrompt(organizedSections, frame, requiredPoints, clarificationAnswers, null);
    }

    /** Builds the dynamic-mode prompt — visible to tests. */
    static String buildDynamicOutlinePrompt(
            Map<String, String> organizedSections,
            DocumentFrame frame,
            List<RequiredPoint> requiredPoints,
            List<OutlineClarificationAnswer> clarificationAnswers,
            StructureProposal structureProposal) {
        // Sections are rendered in the map's iteration order, so a LinkedHashMap from the trimming
        // step keeps the source order in the prompt. Each block is "## name", a newline, the
        // content and SECTION_CONTENT_SEPARATOR.
        StringBuilder sectionsBlock = new StringBuilder();
        // A null map yields an empty sections block; the ORGANIZED DOCUMENT CONTENT label is still
        // emitted below it.
        if (organizedSections != null) {
            organizedSections.forEach((name, content) ->
                    sectionsBlock.append("## ").append(name).append('\n')
                            .append(content).append(SECTION_CONTENT_SEPARATOR));
        }
        // The frame is dereferenced without a null check, so callers must always pass one. The
        // digest is capped at MAX_DIGEST_CHARS independently of the section budget. Because the
        // guidance and output format come after the sections, the section text lands in the middle
        // of the prompt, which is why trimming rebuilds this whole string rather than appending a
        // trimmed tail.
        return DYNAMIC_BASE_PROMPT
                + DOCUMENT_TYPE_LABEL + frame.type()
                + MAP_TO_OUTLINE_LABEL + frame.howToMapToOutline()
                + WHERE_POINTS_LIVE_LABEL + frame.whereRequiredPointsLive()
                + buildConfirmedStructureBlock(structureProposal)
                + REQUIREMENT_DIGEST_LABEL
                + RequirementDigest.render(requiredPoints, MAX_DIGEST_CHARS).textForPrompt()
                + ORGANIZED_CONTENT_LABEL + sectionsBlock
                + buildUserGuidanceBlock(clarificationAnswers)
                + "\n" + DYNAMIC_OUTPUT_FORMAT;
    }

    /** The user-confirmed top-level groups the outline must follow, or empty when unconfirmed. */
    static String buildConfirmedStructureBlock(StructureProposal plan) {
        // A null plan, a null group list or an empty group list all mean "unconfirmed" and
        // contribute nothing.
        if (plan == null || plan.groups() == null || plan.groups().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(CONFIRMED_STRUCTURE_HEADER);
        // A null or blank tier label is replaced by an explicit instruction to produce a flat
        // list, so the model never sees an empty tier line.
        String tier = (plan.tierLabel() == null || plan.tierLabel().isBlank())
                ? "(no tier — produce a flat list of top-level sections)"
                : plan.tierLabel();
        sb.append("Top-level tier: ").append(tier).append('\n');
        // Groups are numbered from 1 in list order. For example, groups "Technical" and "Price"
        // render as "1. Technical" and "2. Price", each on its own line.
        int i = 1;
        for (StructureProposal.StructureGroup group : plan.groups()) {
            sb.append(i++).append(". ").append(group.title()).append('\n');
        }
        // The closing instruction repeats the three-level limit and the exact-title-and-order rule
        // next to the list it governs.
        sb.append("Create sections and, where useful, subsections under these groups. "
                + "Maximum depth 3 levels. Preserve the group titles and order exactly.\n");
        return sb.toString();
    }

    /**
     * Turns clarification answers into "Q ... A ..." guidance lines. It returns an empty string
     * for a null or empty list, or when every answer is filtered out.
     */
    private static String buildUserGuidanceBlock(List<OutlineClarificationAnswer> clarificationAnswers) {
        if (clarificationAnswers == null || clarificationAnswers.isEmpty()) {
            return "";
        }
        StringBuilder guidanceBlock = new StringBuilder();
        for (OutlineClarificationAnswer answer : clarificationAnswers) {
            // An answer is skipped when it is null or blank, or when its optionId equals RE_ASSESS
            // in any letter case. A null optionId never equals that value, so such answers are
            // kept.
            if (answer.answer() != null && !answer.answer().isBlank()
                    && !"RE_ASSESS".equalsIgnoreCase(answer.optionId())) {
                // Each kept answer becomes one line, "- Q: question A: answer". The question text
                // is appended as-is, so a null question is rendered as the text null.
                guidanceBlock.append("- Q: ").append(answer.question())
                        .append(" A: ").append(answer.answer()).append('\n');
            }
        }
        // Guards the case where answers existed but none passed the filter, so the header is not
        // sent alone.
        if (guidanceBlock.isEmpty()) {
            return "";
        }
        return USER_GUIDANCE_HEADER + guidanceBlock;
    }

    private final LLMService llmService;

    private final ProposalOutlineParserService parserService;

    /** Checks a parsed outline against its required points; drives the corrective retry. */
    private final OutlineContractValidator contractValidator;

    /** Drives the GENERATING_OUTLINE heartbeat during the LLM wait. */
    private final ScheduledExecutorService outlineHeartbeatScheduler;

    /**
     * Passed to LlmFutureAwaiter for each awaited call separately. A run that retries can
     * therefore wait about twice this value, plus the backoff.
     */
    @Value("${proposal.outline.llm.timeout.seconds:930}")
    private long llmTimeoutSeconds;

    /**
     * Pause between a failed call and its single retry; sleepBeforeRetry skips the wait entirely
     * when this is zero or negative.
     */
    @Value("${proposal.outline.llm.retry.backoff.ms:2000}")
    private long llmRetryBackoffMs;

    /**
     * Gates both collectSkippedContent and addSalvagedRequirementsBlock. When false, Other and
     * Boilerplate content contributes nothing to the legacy prompt.
     */
    @Value("${proposal.outline.legacy.salvage-other:true}")
    private boolean salvageOtherEnabled;

    /**
     * When true, an outline that fails {@link OutlineContractValidator} triggers exactly one
     * corrective retry. When false the contract check is advisory only — violations are logged and
     * attached to the result but no retry is made.
     */
    @Value(
            "${proposal.outline.contract.retry-enabled:true}")
    private boolean contractRetryEnabled;

    /**
     * When true, a TIMEOUT failure makes the single retry a degraded one with the output allowance
     * halved. When false the retry is identical to the first call, as for every other retryable
     * failure.
     */
    @Value(
            "${proposal.outline.llm.degrade-on-timeout:true}")
    private boolean degradeOnTimeoutEnabled;

    /** Heartbeat threshold, in minutes, while waiting on the LLM. */
    @Value(
            "${proposal.outline.generation.heartbeat-threshold-minutes:2}")
    private long heartbeatThresholdMinutes;

    /** Builds a dynamic-mode prompt attempt within the given character budget. */
    private PromptedAttempt buildDynamicAttempt(int promptCharsBudget,
                                         Map<String, String> organizedSections,
                                         DocumentFrame frame,
                                         List<RequiredPoint> requiredPoints,
                                         List<OutlineClarificationAnswer> clarificationAnswers,
                                         StructureProposal structureProposal,
                                         BiConsumer<ProposalOutlineEventType, String> notify) {
        // The version marker is prepended after trimming, so its length comes off the budget first.
        DynamicSectionsTrimOutcome trimOutcome = trimDynamicSectionsToBudget(
                organizedSections, frame, requiredPoints, clarificationAnswers,
                structureProposal,
                promptCharsBudget - DYNAMIC_PROMPT_VERSION_PREFIX.length(),
                notify);
        // The prompt is rebuilt from the trimmed map rather than taken from the trimmer's body,
        // because dynamic sections sit between the digest and the guidance. The version prefix
        // goes on last, which is why its length was taken off the budget before trimming.
        String prompt = DYNAMIC_PROMPT_VERSION_PREFIX + buildDynamicOutlinePrompt(
                trimOutcome.trimmedSections(), frame, requiredPoints, clarificationAnswers,
                structureProposal);
        // The dropped names travel with the prompt so the final result can report them even if a
        // retry produces the outline.
        return new PromptedAttempt(prompt, trimOutcome.droppedSectionLabels());
    }

    /** The section contents left after trimming, and the names of the sections dropped entirely. */
    private record DynamicSectionsTrimOutcome(LinkedHashMap<String, String> trimmedSections,
                                               List<String> droppedSectionLabels) {}

    /**
     * Trims only the dynamic sections to fit the prompt budget. The room left for them is measured
     * against the real scaffolding — the prompt built with no sections — so it cannot drift from
     * the prompt as actually sent.
     */
    private DynamicSectionsTrimOutcome trimDynamicSectionsToBudget(Map<String, String> organizedSections,
                                                                    DocumentFrame frame,
                                                                    List<RequiredPoint> requiredPoints,
                                                                    List<OutlineClarificationAnswer> clarificationAnswers,
                                                                    StructureProposal structureProposal,
                                                                    int promptCharsBudget,
                                                                    BiConsumer<ProposalOutlineEventType, String> notify) {
        // With no sections there is nothing to trim. The caller then builds the prompt from
        // scaffolding alone, and that prompt is not checked against the budget.
        if (organizedSections == null || organizedSections.isEmpty()) {
            return new DynamicSectionsTrimOutcome(new LinkedHashMap<>(), List.of());
        }
        // Rendering the prompt with an empty section map measures every fixed part: the base text,
        // frame, structure, digest, guidance and output format. What remains of the budget is
        // exactly the room for section blocks. For example, a 250,000-character budget and a
        // 30,000-character scaffolding leave 220,000 for sections.
        String scaffolding = buildDynamicOutlinePrompt(
                Map.of(), frame, requiredPoints, clarificationAnswers, structureProposal);
        int sectionsBudget = promptCharsBudget - scaffolding.length();

        // Keys are "## name\n" labels; the trim note maps them back to section names.
        LinkedHashMap<String, String> sectionsAsBlocks = new LinkedHashMap<>();
        // Keys use sectionLabel so rebuildTrimmedContentMap can find them again in the report.
        // Values carry the trailing separator so the trimmer counts the same characters that
        // buildDynamicOutlinePrompt appends after each content.
        organizedSections.forEach((name, content) ->
                sectionsAsBlocks.put(sectionLabel(name), content + SECTION_CONTENT_SEPARATOR));
        // Only the report is used from this result; the content is reconstructed from it in
        // rebuildTrimmedContentMap.
        PromptBudgetTrimmer.TrimResult trimResult = trimSectionsToBudget(
                sectionsAsBlocks, sectionsBudget, this::sectionNameFromLabel, notify);
        PromptBudgetTrimmer.TrimReport report = trimResult.report();
        // Dropped labels are mapped back to plain section names, which is the form later reported
        // to callers in droppedSectionLabels.
        return new DynamicSectionsTrimOutcome(
                rebuildTrimmedContentMap(organizedSections, report),
                report.dropped().stream().map(this::sectionNameFromLabel).toList());
    }

    /**
     * Shared by sectionLabel and sectionNameFromLabel; changing one without the other would break
     * the name round-trip.
     */
    private static final String SECTION_LABEL_PREFIX = "## ";
    private static final String SECTION_LABEL_SUFFIX = "\n";

    /** {@code "## name\n"} — the dynamic-sections label shape (also the trim report's key). */
    private String sectionLabel(String sectionName) {
        return SECTION_LABEL_PREFIX + sectionName + SECTION_LABEL_SUFFIX;
    }

    private String sectionNameFromLabel(String label) {
        // Strips the fixed prefix and suffix, so "## Scope" plus a newline becomes "Scope". It
        // assumes the label was built by sectionLabel; a shorter string would make substring
        // throw.
        return label.substring(SECTION_LABEL_PREFIX.length(),
                label.length() - SECTION_LABEL_SUFFIX.length());
    }

    /**
     * Maps the trim report back onto the original name→content layout: dropped sections
     * vanish, mid-content cuts shrink their section's content, everything else passes
     * through unchanged.
     */
    private LinkedHashMap<String, String> rebuildTrimmedContentMap(Map<String, String> organizedSections,
                                                                    PromptBudgetTrimmer.TrimReport report) {
        // A LinkedHashMap keeps the caller's section order, which buildDynamicOutlinePrompt then
        // renders in sequence.
        LinkedHashMap<String, String> trimmedSections = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : organizedSections.entrySet()) {
            String label = sectionLabel(entry.getKey());
            // The report's dropped list holds full labels, so the lookup uses the rebuilt label,
            // not the bare name.
            if (report.dropped().contains(label)) {
                continue;
            }
            trimmedSections.put(entry.getKey(),
                    truncatedContentOrOriginal(entry.getValue(), label, report));
        }
        return trimmedSections;
    }

    /**
     * The trimmer recorded how many chars it removed from the whole block (content + separator),
     * so shrink the section's content by the amount beyond the separator, never below empty.
     */
    private String truncatedContentOrOriginal(String content, String label,
                                               PromptBudgetTrimmer.TrimReport report) {
        // Sections absent from truncatedBy were packed whole and pass through unchanged.
        Integer removedChars = report.truncatedBy().get(label);
        if (removedChars == null) {
            return content;
        }
        // The removed count covers content plus separator, so the separator's share is taken off
        // first. With a two-character separator, 502 removed chars shorten the content by 500.
        // Removing 1 or 2 chars leaves the content intact.
        int removedFromContent = Math.max(0, removedChars
                - SECTION_CONTENT_SEPARATOR.length());
        // The outer max guards a removal larger than the content, which yields an empty string
        // instead of a negative substring end.
        return content.substring(0, Math.max(0, content.length() - removedFromContent));
    }

    /** Where each LLM attempt's prompt budget starts, in characters. */
    private int maxPromptChars() {
        // The first attempt is always built at this budget. The retry reuses that prompt, so
        // nothing is ever rebuilt at a smaller size.
        return 256_000;
    }

    /**
     * Result of {@link #generateAndParseValidated}: the parsed structure, whatever violations
     * remain after the corrective retry (empty → contract satisfied), the raw LLM response that
     * produced {@code structure}, and the source sections the prompt dropped to fit its budget.
     */
    public record ValidatedOutlineResult(FlatOutlineStructureDto structure,
                                          List<OutlineContractValidator.Violation> unresolvedViolations,
                                          String finalResponseJson,
                                          List<String> droppedSectionLabels,
                                          List<String> failedVolumeLabels) {
        /** Result with no failed volumes. */
        public ValidatedOutlineResult(FlatOutlineStructureDto structure,
                                      List<OutlineContractValidator.Violation> unresolvedViolations,
                                      String finalResponseJson,
                                      List<String> droppedSectionLabels) {
            // Callers that do not track volumes get an empty failed-volume list rather than null.
            this(structure, unresolvedViolations, finalResponseJson, droppedSectionLabels, List.of());
        }
    }

    /** Legacy path: generate, parse, and contract-validate an outline in one call. */
    public ValidatedOutlineResult generateAndParseValidated(OutlineRunRecorder.Segment segment,
                                                            Integer outlineId,
                                                            Map<String, String> organizedSections,
                                                            BiConsumer<ProposalOutlineEventType, String> notify) {
        // For an empty legacy input, the method warns, announces FAILED and returns an empty
        // outline with "{}" as the raw response, and no LLM call is made.
        if (organizedSections == null || organizedSections.isEmpty()) {
            log.warn("No organized sections provided for outline generation");
            notify.accept(ProposalOutlineEventType.FAILED, "No sections to generate outline from");
            return new ValidatedOutlineResult(emptyStructure(), List.of(), "{}", List.of());
        }
        // The legacy path validates with no required points and no confirmed structure, so only
        // checks that need neither can produce violations.
        PromptedResponse first = generateLegacyOutlineWithPrompt(segment, outlineId, organizedSections, notify);
        return validateWithRetry(segment, outlineId, first, List.of(), null, notify);
    }

    /** Dynamic path: generate, parse, and contract-validate against required points. */
    public ValidatedOutlineResult generateAndParseValidated(OutlineRunRecorder.Segment segment,
                                                            Integer outlineId,
                                                            Map<String, String> organizedSections,
                                                            DocumentFrame frame,
                                                            List<RequiredPoint> requiredPoints,
                                                            BiConsumer<ProposalOutlineEventType, String> notify) {
        // Delegates with no clarification answers; the next overload then adds a null structure.
        return generateAndParseValidated(segment, outlineId, organizedSections, frame,
                requiredPoints, List.of(), notify);
    }

    public ValidatedOutlineResult generateAndParseValidated(OutlineRunRecorder.Segment segment,
                                                            Integer outlineId,
                                                            Map<String, String> organizedSections,
                                                            DocumentFrame frame,
                                                            List<RequiredPoint> requiredPoints,
                                                            List<OutlineClarificationAnswer> clarificationAnswers,
                                                            BiConsumer<ProposalOutlineEventType, String> notify) {
        return generateAndParseValidated(segment, outlineId, organizedSections, frame,
                requiredPoints, clarificationAnswers, null, notify);
    }

    public ValidatedOutlineResult generateAndParseValidated(OutlineRunRecorder.Segment segment,
                                                            Integer outlineId,
                                                            Map<String, String> organizedSections,
                                                            DocumentFrame frame,
                                                            List<RequiredPoint> requiredPoints,
                                                            List<OutlineClarificationAnswer> clarificationAnswers,
                                                            StructureProposal structureProposal,
                                                            BiConsumer<ProposalOutlineEventType, String> notify) {
        // Unlike the legacy overload, the dynamic path returns the empty result silently, with no
        // warning log and no FAILED notification.
        if (organizedSections == null || organizedSections.isEmpty()) {
            return new ValidatedOutlineResult(emptyStructure(), List.of(), "{}", List.of());
        }
        // Prompt building, trimming, the LLM call and its single transport retry all happen inside
        // this call, before any validation.
        PromptedResponse first = generateDynamicOutlineWithPrompt(segment, outlineId, organizedSections, frame,
                requiredPoints, clarificationAnswers, structureProposal, notify);
        // Validation runs against the same required points and confirmed structure the prompt was
        // built from.
        return validateWithRetry(segment, outlineId, first, requiredPoints, structureProposal, notify);
    }

    /**
     * Built with an empty section list rather than null, so nodeCount and callers see zero nodes.
     */
    private FlatOutlineStructureDto emptyStructure() {
        return FlatOutlineStructureDto.builder().sections(java.util.List.of()).build();
    }

    /**
     * Parses the first response and, if it fails the contract and retry is enabled, regenerates
     * once with violation feedback appended to the original prompt. The regenerated outline is
     * kept unless it is worse than the first; either way remaining violations are reported.
     */
    private ValidatedOutlineResult validateWithRetry(OutlineRunRecorder.Segment segment,
                                                     Integer outlineId,
                                                     PromptedResponse first,
                                                     List<RequiredPoint> requiredPoints,
                                                     StructureProposal confirmedStructure,
                                                     BiConsumer<ProposalOutlineEventType, String> notify) {
        // The prompt withholds requirement ids from the model (see REQUIREMENT_DIGEST_LABEL); ids
        // are assigned in a later pass.
        final OutlineContractValidator.RequirementIdVisibility ID_VISIBILITY =
                OutlineContractValidator.RequirementIdVisibility.WITHHELD_FROM_MODEL;

        // Parses the raw reply into the flat structure, passing the segment's attribution along.
        FlatOutlineStructureDto structure = parserService.parseToFlatStructure(first.responseJson(), segment.attribution());
        List<OutlineContractValidator.Violation> violations =
                contractValidator.validate(structure, requiredPoints, confirmedStructure, ID_VISIBILITY);
        // No violations means the contract is met; the first reply is returned with an empty
        // violation list.
        if (violations.isEmpty()) {
            return new ValidatedOutlineResult(structure, List.of(), first.responseJson(), first.droppedSectionLabels());
        }
        // With retry off, the violations are logged and returned with the outline so callers can
        // still act on them.
        if (!contractRetryEnabled) {
            log.warn("Outline failed contract validation but retry is disabled: {}", violations);
            return new ValidatedOutlineResult(structure, violations, first.responseJson(), first.droppedSectionLabels());
        }

        log.warn("Outline failed contract validation, regenerating once with feedback: {}", violations);
        // Tells the user a refinement pass is under way before the second call, which can take as
        // long as the first.
        notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE, "Refining the outline to fix a few issues");
        // The corrective prompt is the first prompt verbatim plus the feedback, without
        // re-trimming. Its length is therefore the first prompt's length plus the separator and
        // feedback.
        String feedbackPrompt = first.prompt() + PROMPT_FEEDBACK_SEPARATOR
                + contractValidator.toFeedbackPrompt(violations);
        // If this call fails, the OutlineLlmFailureException propagates and the first, already
        // parsed outline is not returned.
        String secondResponseJson = regenerateWithFeedback(segment, outlineId, feedbackPrompt, notify);
        FlatOutlineStructureDto secondStructure = parserService.parseToFlatStructure(secondResponseJson, segment.attribution());
        List<OutlineContractValidator.Violation> secondViolations =
                contractValidator.validate(secondStructure, requiredPoints, confirmedStructure, ID_VISIBILITY);
        // A tie in both violation count and node count is not "worse", so the regenerated outline
        // wins ties.
        if (isWorse(secondStructure, secondViolations, structure, violations)) {
            // Keep the one with fewer problems.
            log.warn("Regenerated outline is worse than the first attempt ({} node(s), {} violation(s) "
                            + "against {} node(s), {} violation(s)); keeping the first",
                    nodeCount(secondStructure), secondViolations.size(),
                    nodeCount(structure), violations.size());
            return new ValidatedOutlineResult(structure, violations,
                    first.responseJson(), first.droppedSectionLabels());
        }
        // The dropped labels still come from the first attempt, because the corrective prompt was
        // built on top of that trimmed prompt.
        return new ValidatedOutlineResult(secondStructure, secondViolations,
                secondResponseJson, first.droppedSectionLabels());
    }

    /**
     * Whether the corrective retry made things worse than the attempt it was fixing. Fewer
     * violations always wins; on a tie, a structure that lost coverage loses — a retry must not
     * buy closer compliance by throwing sections away.
     */
    private boolean isWorse(FlatOutlineStructureDto second,
                            List<OutlineContractValidator.Violation> secondViolations,
                            FlatOutlineStructureDto first,
                            List<OutlineContractValidator.Violation> firstViolations) {
        // Violation count decides first. For example, 2 violations against the first attempt's 3
        // keeps the second attempt whatever its size.
        if (secondViolations.size() != firstViolations.size()) {
            return secondViolations.size() > firstViolations.size();
        }
        // Only with equal violation counts does size matter. For example, 10 nodes against the
        // first attempt's 14 counts as worse.
        return nodeCount(second) < nodeCount(first);
    }

    private int nodeCount(FlatOutlineStructureDto structure) {
        // Counts the entries in the flat section list, and treats a null structure or null list as
        // zero.
        return (structure == null || structure.getSections() == null)
                ? 0 : structure.getSections().size();
    }

    /**
     * Runs the corrective call through {@link #callOutlineLlmWithRetry}, so it gets a bounded
     * timeout, retry-once-on-transient behavior, and the GENERATING_OUTLINE heartbeat.
     */
    private String regenerateWithFeedback(OutlineRunRecorder.Segment segment, Integer outlineId,
                                          String feedbackPrompt,
                                          BiConsumer<ProposalOutlineEventType, String> notify) {
        // Uses the plain retry path, so a timeout here is retried with the same prompt and never
        // with the halved output allowance.
        try {
            // Wrapping the call in a Supplier lets callOutlineLlmWithRetry start a fresh LLM
            // request for its retry.
            return callOutlineLlmWithRetry(
                    () -> llmService.generateProposalOutline(feedbackPrompt, segment.attribution(),
                            tokenSink(segment)),
                    notify);
        } catch (OutlineLlmFailureException e) {
            // The failure is logged here and rethrown unchanged for the caller to handle.
            log.error("Outline regeneration-with-feedback failed: {}", e.getMessage(), e);
            throw e;
        }
    }

    /** Records token usage for each LLM call of a run segment. */
    @Autowired
    @Lazy
    private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    /**
     * A sink is fetched per call and tagged with the GENERATE phase, so corrective and retried
     * calls are recorded under the same phase as the first.
     */
    private TokenUsageSink tokenSink(
            OutlineRunRecorder.Segment segment) {
        return runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.GENERATE);
    }

    @Autowired
    public ProposalOutlineGenerationService(LLMService llmService,
                                            ProposalOutlineParserService parserService,
                                            OutlineContractValidator contractValidator,
                                            ScheduledExecutorService outlineHeartbeatScheduler) {
        this.llmService = llmService;
        this.parserService = parserService;
        this.contractValidator = contractValidator;
        this.outlineHeartbeatScheduler = outlineHeartbeatScheduler;
    }

    /**
     * The prompt a generation attempt sent, the raw response it produced, and the source sections
     * the prompt had to drop to fit its budget.
     */
    private record PromptedResponse(String prompt, String responseJson,
                                     List<String> droppedSectionLabels) {
    }

    /** A prompt fully assembled within budget, plus what its trimming dropped. */
    private record PromptedAttempt(String prompt, List<String> droppedSectionLabels) {
    }

    /** Dynamic-mode outline JSON for the given sections, or {@code "{}"} when there are none. */
    public String generateOutline(OutlineRunRecorder.Segment segment, Integer outlineId,
                                  Map<String, String> organizedSections,
                                  DocumentFrame frame,
                                  List<RequiredPoint> requiredPoints,
                                  BiConsumer<ProposalOutlineEventType, String> notify) {
        // Returns the raw dynamic-mode reply with no clarifications, no confirmed structure, no
        // parsing and no contract check.
        if (organizedSections == null || organizedSections.isEmpty()) {
            return "{}";
        }
        return generateDynamicOutlineWithPrompt(segment, outlineId, organizedSections, frame, requiredPoints,
                List.of(), null, notify).responseJson();
    }

    /**
     * Resilient dynamic-mode execution via {@link #callOutlineLlmWithDegradingRetry}: bounded
     * timeout, GENERATING_OUTLINE heartbeat, retry-once on transient failure. Returns the prompt
     * that was sent alongside its response.
     */
    private PromptedResponse generateDynamicOutlineWithPrompt(OutlineRunRecorder.Segment segment, Integer outlineId,
                                               Map<String, String> organizedSections,
                                               DocumentFrame frame,
                                               List<RequiredPoint> requiredPoints,
                                               List<OutlineClarificationAnswer> clarificationAnswers,
                                               StructureProposal structureProposal,
                                               BiConsumer<ProposalOutlineEventType, String> notify) {
        // Sent before the prompt is built, so any trim notice from the budget step arrives after
        // this message.
        notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE, "Building your proposal outline");

        try {
            // The lambda binds every prompt input and leaves only the budget open.
            // callOutlineLlmWithDegradingRetry applies it once, for the first attempt.
            return callOutlineLlmWithDegradingRetry(
                    segment, outlineId,
                    budget -> buildDynamicAttempt(budget, organizedSections, frame, requiredPoints,
                            clarificationAnswers, structureProposal, notify), notify);
        } catch (OutlineLlmFailureException e) {
            // Only OutlineLlmFailureException is caught here. An interrupted backoff surfaces as
            // LlmGenerationException and passes through this block.
            log.error("Dynamic outline generation failed: {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Sends the attempt built for the full prompt budget; on a retryable failure waits and retries
     * once, with a reduced output allowance when the failure was a timeout and degradation is on.
     */
    private PromptedResponse callOutlineLlmWithDegradingRetry(OutlineRunRecorder.Segment segment, Integer outlineId,
                                                              Function<Integer, PromptedAttempt> attemptForBudget,
                                                              BiConsumer<ProposalOutlineEventType, String> notify) {
        // Trimming and its user notice happen once, here, at the full budget.
        PromptedAttempt first = attemptForBudget.apply(maxPromptChars());
        try {
            String responseJson = awaitOutlineLlmCall(
                    llmService.generateProposalOutline(first.prompt(), segment.attribution(), tokenSink(segment)),
                    notify);
            // The response is paired with the exact prompt sent, which validateWithRetry later
            // extends for corrective feedback.
            return toPromptedResponse(first, responseJson);
        } catch (LlmGenerationException firstFailure) {
            // A non-retryable failure is converted right away, with no backoff and no second call.
            if (!firstFailure.isRetryable()) {
                throw toOutlineLlmFailure(firstFailure);
            }
            // The degrade decision is made from the first failure's category, before the retry is
            // announced.
            boolean degradeOutput = shouldDegradeOutput(firstFailure);
            PromptedAttempt second = buildRetryAttempt(first, firstFailure, notify, degradeOutput);
            // The backoff runs outside any try block, so its interruption exception reaches the
            // caller unconverted.
            sleepBeforeRetry();
            try {
                // The retry sends the first attempt's prompt again; only the output allowance can
                // differ.
                String responseJson = awaitOutlineLlmCall(retryCall(second, segment, degradeOutput), notify);
                return toPromptedResponse(second, responseJson);
            } catch (LlmGenerationException secondFailure) {
                // A second failure is converted whatever its category, so there is never a third
                // call.
                throw toOutlineLlmFailure(secondFailure);
            }
        }
    }

    private LlmInvocation<String> retryCall(PromptedAttempt attempt, OutlineRunRecorder.Segment segment,
                                            boolean degradeOutput) {
        // The four-argument form with true is the one used when the degrade-on-timeout setting
        // applies; the three-argument form repeats the first call.
        return degradeOutput
                ? llmService.generateProposalOutline(attempt.prompt(), segment.attribution(), tokenSink(segment), true)
                : llmService.generateProposalOutline(attempt.prompt(), segment.attribution(), tokenSink(segment));
    }

    private boolean shouldDegradeOutput(LlmGenerationException firstFailure) {
        // Degrading requires both the setting and a TIMEOUT category; every other retryable
        // category repeats the call unchanged.
        return degradeOnTimeoutEnabled
                && firstFailure.getCategory() == LlmGenerationException.FailureCategory.TIMEOUT;
    }

    /** Logs and announces the retry; the retry reuses the first attempt's prompt. */
    private PromptedAttempt buildRetryAttempt(PromptedAttempt first, LlmGenerationException firstFailure,
                                              BiConsumer<ProposalOutlineEventType, String> notify,
                                              boolean degradeOutput) {
        // Both branches return the first attempt unchanged; only the log line and the user message
        // differ.
        if (degradeOutput) {
            log.warn("Outline LLM call timed out; retrying once with the output allowance halved: {}",
                    firstFailure.getMessage());
            notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE,
                    "That took a while — retrying with a more concise outline");
            return first;
        }
        log.warn("Outline LLM call failed with retryable category {}, retrying once: {}",
                firstFailure.getCategory(), firstFailure.getMessage());
        notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE, "Had a brief hiccup — retrying now");
        return first;
    }

    private PromptedResponse toPromptedResponse(PromptedAttempt attempt, String responseJson) {
        // The dropped labels come from the attempt, so a retried reply still reports what its
        // prompt left out.
        return new PromptedResponse(attempt.prompt(), responseJson, attempt.droppedSectionLabels());
    }

    /** Awaits the call; on a retryable failure waits and retries it once. */
    private String callOutlineLlmWithRetry(Supplier<LlmInvocation<String>> call,
                                           BiConsumer<ProposalOutlineEventType, String> notify) {
        // call.get() builds a new invocation each time, so the retry issues a fresh request
        // instead of re-awaiting the failed one.
        try {
            return awaitOutlineLlmCall(call.get(), notify);
        } catch (LlmGenerationException firstFailure) {
            // Non-retryable failures are converted at once, without a wait or a second call.
            if (!firstFailure.isRetryable()) {
                throw toOutlineLlmFailure(firstFailure);
            }
            log.warn("Outline LLM call failed with retryable category {}, retrying once: {}",
                    firstFailure.getCategory(), firstFailure.getMessage());
            notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE, "Had a brief hiccup — retrying now");
            // This backoff also runs inside the catch handler, so an interruption escapes as
            // LlmGenerationException rather than being converted.
            sleepBeforeRetry();
            // Second attempt through a separate method, which converts any failure instead of
            // retrying again.
            return retryOutlineLlmCall(call, notify);
        }
    }

    private String retryOutlineLlmCall(Supplier<LlmInvocation<String>> call,
                                       BiConsumer<ProposalOutlineEventType, String> notify) {
        try {
            return awaitOutlineLlmCall(call.get(), notify);
        } catch (LlmGenerationException secondFailure) {
            // Any failure on the second attempt is final and converted to
            // OutlineLlmFailureException.
            throw toOutlineLlmFailure(secondFailure);
        }
    }

    private String awaitOutlineLlmCall(LlmInvocation<String> invocation,
                                       BiConsumer<ProposalOutlineEventType, String> notify) {
        // Every outline call shares the configured timeout, the heartbeat scheduler and the
        // heartbeat threshold, given here in minutes as a Duration.
        return LlmFutureAwaiter.await(invocation, llmTimeoutSeconds, "Outline LLM call", outlineHeartbeatScheduler,
                Duration.ofMinutes(heartbeatThresholdMinutes), notify);
    }

    private void sleepBeforeRetry() {
        // A zero or negative backoff skips the sleep, so the retry follows at once.
        if (llmRetryBackoffMs <= 0L) {
            return;
        }
        try {
            Thread.sleep(llmRetryBackoffMs);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            // Thrown with the INTERRUPTED category; callers invoke this from inside their catch
            // handlers, so it propagates as LlmGenerationException.
            throw new LlmGenerationException(LlmGenerationException.FailureCategory.INTERRUPTED,
                    "Outline LLM retry backoff was interrupted", e);
        }
    }

    private OutlineLlmFailureException toOutlineLlmFailure(LlmGenerationException failure) {
        // Keeps the failure category and the original exception as the cause when converting.
        return OutlineLlmFailureException.fromCategory(failure.getCategory(), failure);
    }

    /** Legacy-mode outline JSON for the given sections, or {@code "{}"} when there are none. */
    public String generateOutline(OutlineRunRecorder.Segment segment, Integer outlineId,
                                  Map<String, String> organizedSections,
                                  BiConsumer<ProposalOutlineEventType, String> notify) {
        // Same empty-input handling as the legacy generateAndParseValidated: warn, notify FAILED,
        // return "{}" and skip the LLM.
        if (organizedSections == null || organizedSections.isEmpty()) {
            log.warn("No organized sections provided for outline generation");
            notify.accept(ProposalOutlineEventType.FAILED, "No sections to generate outline from");
            return "{}";
        }
        // Returns only the raw reply; the prompt and dropped labels are discarded and no parse or
        // validation runs.
        return generateLegacyOutlineWithPrompt(segment, outlineId, organizedSections, notify).responseJson();
    }

    /**
     * Resilient legacy-mode execution via {@link #callOutlineLlmWithDegradingRetry}: bounded
     * timeout, GENERATING_OUTLINE heartbeat, retry-once on transient failure. Returns the prompt
     * that was sent alongside its response.
     */
    private PromptedResponse generateLegacyOutlineWithPrompt(OutlineRunRecorder.Segment segment, Integer outlineId,
                                              Map<String, String> organizedSections,
                                              BiConsumer<ProposalOutlineEventType, String> notify) {
        // Logs how many classifier section types arrived, before any are skipped or salvaged.
        log.info("Starting outline generation from {} section types", organizedSections.size());
        notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE, "Building your proposal outline");

        try {
            // The lambda leaves only the budget open; the legacy prompt is built once, at the full
            // budget.
            PromptedResponse response = callOutlineLlmWithDegradingRetry(
                    segment, outlineId,
                    budget -> buildLegacyAttempt(budget, organizedSections, notify), notify);
            // Logs the reply length in characters after any retry has finished.
            log.info("Successfully generated outline: {} characters", response.responseJson().length());
            return response;

        } catch (OutlineLlmFailureException e) {
            log.error("Failed to generate outline: {}", e.getMessage(), e);
            throw e;
        }
    }

    /** Trims sections to fit budget-scaffolding room and assembles the legacy prompt around them. */
    private PromptedAttempt buildLegacyAttempt(int promptCharsBudget, Map<String, String> organizedSections,
                                               BiConsumer<ProposalOutlineEventType, String> notify) {
        // The scaffolding is everything except section blocks. Its length comes off the budget, so
        // trimming only ever touches section content.
        String scaffolding = legacyScaffolding();
        int sectionsBudget = promptCharsBudget - scaffolding.length();
        // The insertion order of this map is the priority order the trimmer receives.
        LinkedHashMap<String, String> sectionsInPriorityOrder =
                renderLegacySectionsInPriorityOrder(organizedSections);
        PromptBudgetTrimmer.TrimResult trimResult = trimSectionsToBudget(
                sectionsInPriorityOrder, sectionsBudget, this::legacyDisplayNameFromLabel, notify);
        // The trimmer's body is used directly because legacy sections sit together between the
        // prefix and OUTPUT_FORMAT, with nothing in between.
        String prompt = legacyPromptPrefix() + trimResult.body() + OUTPUT_FORMAT;
        // The token figure is only a length divided by four, for the log.
        log.info("Outline generation prompt: {} characters, ~{} tokens",
                prompt.length(), estimatePromptTokens(prompt));
        // Dropped keys are mapped to display names such as "Section H" or the salvaged-content
        // name for the caller's report.
        return new PromptedAttempt(prompt, trimResult.report().dropped().stream()
                .map(this::legacyDisplayNameFromLabel).toList());
    }

    /**
     * Everything the legacy prompt holds besides the section bodies — the prefix and the
     * OUTPUT FORMAT spec.
     */
    private String legacyScaffolding() {
        // Must stay equal to the prompt minus its section body. Otherwise the section budget in
        // buildLegacyAttempt no longer matches the prompt actually sent.
        return legacyPromptPrefix() + OUTPUT_FORMAT;
    }

    private String legacyPromptPrefix() {
        // The prefix carries a heading, a version line, BASE_PROMPT and the documents heading. Its
        // full length counts toward the scaffolding.
        return "# Proposal Outline Generation\nVersion: 1.2.0\n\n" + BASE_PROMPT
                + "\n\n# CLASSIFIED SOLICITATION DOCUMENTS\n\n";
    }

    @NotNull
    private String buildOutlinePrompt(Map<String, String> organizedSections) {
        // Assembles the legacy prompt from every section with no budget trimming, writing each
        // label directly before its content.
        LinkedHashMap<String, String> sections = renderLegacySectionsInPriorityOrder(organizedSections);
        StringBuilder body = new StringBuilder();
        sections.forEach((label, content) -> body.append(label).append(content));
        return legacyPromptPrefix() + body + OUTPUT_FORMAT;
    }

    /** Priority ordering and block labels for legacy section packing. */
    private static final List<String> LEGACY_SECTION_PRIORITY_ORDER = List.of(
            "Section L", "Section M", "Section C", "Section H", "Section B");
    /**
     * Display name for the salvage block in trim notes and dropped-section lists.
     */
    private static final String SALVAGED_CONTENT_DISPLAY_NAME = "salvaged unclassified content";
    /**
     * Upper bound on salvaged sentence text passed to RequirementSentenceExtractor, which keeps
     * the block small whatever the size of the skipped sections.
     */
    private static final int SALVAGE_MAX_CHARS = 4000;
    /**
     * Used both as the salvage block's map key and as the text printed before it, so it is the
     * block's heading in the prompt.
     */
    private static final String SALVAGED_REQUIREMENTS_HEADER =
            "ADDITIONAL REQUIREMENTS (extracted from unclassified content):\n";
    /** Wraps each section block; the full label is the trim report's key. */
    private static final String LEGACY_SECTION_LABEL_PREFIX = "## ";
    /**
     * The suffix opens a code fence after the heading, and addLegacySection closes it after the
     * content.
     */
    private static final String LEGACY_SECTION_LABEL_SUFFIX = "\n```\n";

    /**
     * Display name for one of this service's section labels — the trim note's identifier. The
     * prefix/suffix parse mirrors the labels built in {@link #addLegacySection}.
     */
    private String legacyDisplayNameFromLabel(String label) {
        // The salvage key does not have the "## " shape, so it is matched first and given its
        // fixed display name.
        if (SALVAGED_REQUIREMENTS_HEADER.equals(label)) {
            return SALVAGED_CONTENT_DISPLAY_NAME;
        }
        // Strips the heading prefix and fence suffix. For example, "## Section L", a newline and
        // the opening fence become "Section L".
        return label.substring(LEGACY_SECTION_LABEL_PREFIX.length(),
                label.length() - LEGACY_SECTION_LABEL_SUFFIX.length());
    }

    /** Classifier buckets left out of the legacy prompt's section blocks. */
    private boolean isSkippedSectionType(String sectionType) {
        // The comparison ignores letter case, so "other" or "BOILERPLATE" are skipped too. The
        // priority list match, by contrast, is case-sensitive.
        return "Other".equalsIgnoreCase(sectionType) || "Boilerplate".equalsIgnoreCase(sectionType);
    }

    private void addLegacySection(LinkedHashMap<String, String> ordered, String sectionType, String content) {
        // In multiline mode the regex removes blank and whitespace-only lines. Tabs then become
        // single spaces and outer whitespace is trimmed, which shortens the prompt without
        // altering words.
        String cleanedContent = content.replaceAll("(?m)^\\s*$\\n?", "")
                .replace("\t", " ")
                .trim();
        // The key is the heading plus the opening fence; the value ends the fence and adds a blank
        // line before the next block.
        ordered.put(LEGACY_SECTION_LABEL_PREFIX + sectionType + LEGACY_SECTION_LABEL_SUFFIX,
                cleanedContent + "\n```\n\n");
    }

    private String collectSkippedContent(Map<String, String> organizedSections) {
        // Returns an empty string when salvage is off; addSalvagedRequirementsBlock checks the
        // flag again on its own.
        if (!salvageOtherEnabled) {
            return "";
        }
        StringBuilder skippedContent = new StringBuilder();
        for (Map.Entry<String, String> entry : organizedSections.entrySet()) {
            // Skipped sections are joined in map order, one newline after each, into one text for
            // sentence extraction.
            if (isSkippedSectionType(entry.getKey())) {
                log.debug("Skipping section type '{}' to optimize token usage", entry.getKey());
                skippedContent.append(entry.getValue()).append('\n');
            }
        }
        return skippedContent.toString();
    }

    /**
     * Adds a bounded requirement-sentence block salvaged from skipped content, when the salvage
     * flag is on and anything was extracted.
     */
    private void addSalvagedRequirementsBlock(LinkedHashMap<String, String> ordered, String skippedContent) {
        // With the flag off, the skipped content is not examined at all.
        if (!salvageOtherEnabled) {
            return;
        }
        String salvaged = RequirementSentenceExtractor.extract(skippedContent, SALVAGE_MAX_CHARS);
        // No block is added when the extractor found nothing, so no empty heading goes to the
        // model.
        if (salvaged.isEmpty()) {
            return;
        }
        // The salvage block carries the same trailing separator as the dynamic blocks and is
        // inserted last, after every standard section.
        ordered.put(SALVAGED_REQUIREMENTS_HEADER,
                salvaged + SECTION_CONTENT_SEPARATOR);
    }

    private LinkedHashMap<String, String> renderLegacySectionsInPriorityOrder(
            Map<String, String> organizedSections) {
        LinkedHashMap<String, String> ordered = new LinkedHashMap<>();
        // The five recognised types are inserted first, in the list's order, whatever order the
        // caller's map uses.
        for (String recognizedType : LEGACY_SECTION_PRIORITY_ORDER) {
            if (organizedSections.containsKey(recognizedType)) {
                addLegacySection(ordered, recognizedType, organizedSections.get(recognizedType));
            }
        }
        // Any other type that is not skipped follows in the caller's map order. Priority types are
        // excluded here so none is added twice.
        for (Map.Entry<String, String> entry : organizedSections.entrySet()) {
            String sectionType = entry.getKey();
            if (LEGACY_SECTION_PRIORITY_ORDER.contains(sectionType) || isSkippedSectionType(sectionType)) {
                continue;
            }
            addLegacySection(ordered, sectionType, entry.getValue());
        }
        // Salvage requirement-bearing sentences from the skipped (Other/Boilerplate) sections into
        // a bounded block appended AFTER the standard sections.
        addSalvagedRequirementsBlock(ordered, collectSkippedContent(organizedSections));
        // The result is ordered priority types, then other types, then the optional salvage block.
        return ordered;
    }

    private int estimatePromptTokens(String prompt) {
        // Roughly four characters per token, for logging only. For example, 256,000 characters log
        // as about 64,000 tokens; null or empty gives 0.
        return (prompt == null || prompt.isEmpty()) ? 0 : prompt.length() / 4;
    }

    /**
     * The shared tail every trimming path ends with: pack the sections in their priority order
     * into the budget, and when anything had to be dropped or cut, notify the user in plain
     * English and leave a warn-level trail in the server log that names which sections were
     * dropped or truncated. Shared by both generation paths so the note format never drifts
     * between them.
     *
     * @param displayName resolves a section key (the trimmer's label format) to its
     *        human-readable name — the one per-path difference in this pipeline.
     */
    private PromptBudgetTrimmer.TrimResult trimSectionsToBudget(
            LinkedHashMap<String, String> sectionsInPriorityOrder,
            int maxChars,
            Function<String, String> displayName,
            BiConsumer<ProposalOutlineEventType, String> notify) {
        // The trimmer receives the sections in insertion order, together with the budget that is
        // left after the scaffolding.
        PromptBudgetTrimmer.TrimResult trimmed = PromptBudgetTrimmer.trimWithReport(
                sectionsInPriorityOrder, maxChars);
        PromptBudgetTrimmer.TrimReport report = trimmed.report();
        // Nothing is logged or sent when every section fitted whole.
        if (!report.dropped().isEmpty() || !report.truncatedBy().isEmpty()) {
            String noteDetail = trimNoteDetail(report, displayName);
            // Section details stay in the server log; the progress message speaks plainly.
            log.warn("{} ({})", TRIM_NOTE_PREFIX, noteDetail);
            // The user sees one plain message whatever was lost, while the warn log above names
            // the sections.
            notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE, TRIM_NOTE_USER_MESSAGE);
        }
        return trimmed;
    }

    private String trimNoteDetail(PromptBudgetTrimmer.TrimReport report,
                                  Function<String, String> displayName) {
        // A clause is added only for a non-empty list, so a report with only truncations reads
        // "truncated: ..." with no dropped part.
        List<String> clauses = new ArrayList<>();
        if (!report.dropped().isEmpty()) {
            clauses.add(TRIM_NOTE_DROPPED_LABEL
                    + report.dropped().stream().map(displayName).collect(Collectors.joining(", ")));
        }
        if (!report.truncatedBy().isEmpty()) {
            // Truncated sections are named by their keys; the character counts are left out of the
            // note.
            clauses.add(TRIM_NOTE_TRUNCATED_LABEL
                    + report.truncatedBy().keySet().stream().map(displayName)
                    .collect(Collectors.joining(", ")));
        }
        // Clauses are joined with "; ", for example "dropped: Section H; truncated: Section C".
        return String.join(TRIM_NOTE_SEPARATOR, clauses);
    }

}
