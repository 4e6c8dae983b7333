/*
 * Builds a proposal outline guided by a resolved document frame. The documents are first organized
 * into labelled sections and required points, or an organization checkpointed for the same scope
 * and documents is reused. The outline is then generated through the hierarchical service when it
 * applies and succeeds, and otherwise through a single generation call. The parse phase attaches
 * required points, reconciles their ids, computes and refines coverage, and gathers every risk.
 * When organizing yields no sections, the whole request is handed once to
 * AIProposalOutlineStrategy and a fallback risk is appended. Metrics and the run recorder receive
 * degrade events and prompt-reach data along the way.
 */
package com.calvitra.proposaloutline.strategy;

import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.OrganizedDocument;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityType;
import com.calvitra.proposaloutline.repository.ProposalOutlineRequirementRepository;
import com.calvitra.proposaloutline.service.DynamicDocumentOrganizerService;
import com.calvitra.proposaloutline.service.HierarchicalOutlineGenerationService;
import com.calvitra.proposaloutline.service.OutlineContractValidator;
import com.calvitra.proposaloutline.service.OutlineCoverageRefinementService;
import com.calvitra.proposaloutline.service.OutlineGenerationCheckpointStore;
import com.calvitra.proposaloutline.service.OutlineMetrics;
import com.calvitra.proposaloutline.service.OutlineRunRecorder;
import com.calvitra.proposaloutline.service.ProposalOutlineGenerationService;
import com.calvitra.proposaloutline.service.ProposalOutlineParserService;
import com.calvitra.proposaloutline.service.RequiredPointIdReconciler;
import com.calvitra.proposaloutline.service.RequirementCoverageService;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Document-type-aware generation. Organizes unstructured docs by their {@code DocumentFrame}, then reuses the
 * existing generate/validate/parse services. When the organizer yields no sections it degrades once to
 * {@link AIProposalOutlineStrategy} with an {@code ANALYSIS_GAP} fallback risk.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DynamicProposalOutlineStrategy implements ProposalOutlineCreationStrategy {

    /**
     * Sent as a STREAMING_AND_CLASSIFYING event just before delegation, so the progress stream
     * shows the switch before the legacy strategy emits its own events.
     */
    private static final String FALLBACK_NOTICE_MESSAGE = "Switching to standard analysis mode for these documents.";

    /**
     * SLF4J pattern with three placeholders, filled with owner type, owner id and outline id. The
     * leading token is a fixed marker that makes the log line searchable.
     */
    private static final String FALLBACK_LOG_MARKER = "outline_fallback_legacy ownerType={} ownerId={} outlineId={}";

    /**
     * Description of the fallback ANALYSIS_GAP risk that appendFallbackRisk adds to every legacy
     * result.
     */
    public static final String FALLBACK_RISK_DESCRIPTION =
            "Outline was generated in standard mode; document-type-specific structuring was unavailable.";

    private static final String FALLBACK_RISK_RECOMMENDATION =
            "Review the outline for missing document-type-specific structure and adjust manually if needed.";
    /**
     * Recommendation for the risk raised when the organizer reports failed batches.
     */
    private static final String ANALYSIS_GAP_RECOMMENDATION =
            "Review the source documents for the segments that could not be analyzed and add any missing requirements to the outline manually.";
    private static final String STRUCTURAL_RISK_RECOMMENDATION =
            "Review the outline structure and regenerate if the depth or coverage looks insufficient.";
    private static final String TRIM_RISK_RECOMMENDATION = "Review the source documents for the content that could not fit within the AI's prompt limit and add any missing requirements to the outline manually.";

    /**
     * JSON payload for the DOCUMENT_PROGRESS event emitted when a checkpoint takes the place of
     * the organize phase.
     */
    private static final String REUSING_PREVIOUS_ANALYSIS_PAYLOAD =
            "{\"message\":\"Reusing previously organized document content (reusing previous analysis)\"}";

    /** Checkpoint defaults when the bean factory did not inject a configured store. */
    private static final int DEFAULT_CHECKPOINT_MAX_ENTRIES = 50;
    /**
     * Used only to build the initial checkpoint store below; a store supplied by field injection
     * replaces that instance.
     */
    private static final long DEFAULT_CHECKPOINT_TTL_MINUTES = 120;

    /**
     * These final collaborators are injected through the Lombok-generated constructor. The
     * non-final fields further down get their values by field injection after construction.
     */
    private final DynamicDocumentOrganizerService organizerService;
    private final ProposalOutlineGenerationService generationService;
    private final ProposalOutlineParserService parserService;
    private final RequirementCoverageService coverageService;
    private final OutlineCoverageRefinementService refinementService;
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;

    /**
     * Used only by fallBackToLegacyStrategy, when organizing produces no sections.
     */
    @Lazy
    private final AIProposalOutlineStrategy legacyStrategy;

    /**
     * The initializer gives a local store with the default limits. When Spring injects a bean into
     * this field, it overwrites that value after construction.
     */
    @Lazy
    @Autowired
    private OutlineGenerationCheckpointStore checkpointStore =
            new OutlineGenerationCheckpointStore(DEFAULT_CHECKPOINT_MAX_ENTRIES, DEFAULT_CHECKPOINT_TTL_MINUTES);

    /**
     * This field has no initializer, so it stays null when no bean is injected.
     * generateHierarchicallyOrSingleCall checks for null and then goes straight to the single-call
     * path.
     */
    @Lazy
    @Autowired
    private HierarchicalOutlineGenerationService hierarchicalService;

    /**
     * Defaults to metrics on a SimpleMeterRegistry, so recordDegrade calls have a target even
     * without injection; an injected bean replaces it.
     */
    @Lazy
    @Autowired
    private OutlineMetrics outlineMetrics = new OutlineMetrics(new SimpleMeterRegistry());

    /**
     * Default recorder, so that degrade, inventory and prompt-reach calls still work when no bean
     * is injected.
     */
    @Lazy
    @Autowired
    private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    /**
     * This field and the repository below may both be null. reconcileRequiredPointIds skips
     * reconciliation unless both are present.
     */
    @Lazy
    @Autowired
    private RequiredPointIdReconciler requiredPointIdReconciler;

    @Lazy
    @Autowired
    private ProposalOutlineRequirementRepository requirementRepository;

    /**
     * Compared by exact string equality, so only the literal "{}" counts as an empty outline.
     */
    private static final String EMPTY_OUTLINE_JSON = "{}";

    private static final String FAILED_VOLUMES_RECOMMENDATION =
            "Regenerate the outline, or review and manually expand the listed volumes.";

    @Override
    public GenerationResult createOutline(CreateOutlineContext context,
                                          BiConsumer<ProposalOutlineEventType, String> notify) {
        // Both input checks sit outside the try, so these two exceptions reach the caller
        // unwrapped.
        if (context.documentIds() == null || context.documentIds().isEmpty()) {
            throw new IllegalArgumentException("Dynamic outline generation requires at least one document");
        }
        if (context.frame() == null) {
            throw new IllegalStateException("Dynamic strategy invoked without a resolved DocumentFrame");
        }
        try {
            // Null here only means that a fresh organize phase found no sections; a reused
            // checkpoint is never null because its organized field is checked first.
            OrganizedDocument organized = organizeOrReuse(context, notify);
            if (organized == null) {
                return fallBackToLegacyStrategy(context, notify);
            }
            ProposalOutlineGenerationService.ValidatedOutlineResult validated =
                    runGenerateAndValidatePhase(context, organized, notify);
            return runParsePhase(context, organized, validated, notify);
        } catch (RuntimeException e) {
            // Wraps any runtime failure, including one from the legacy fallback. A legacy failure
            // therefore reads "Dynamic AI outline generation failed: AI outline generation failed:
            // ...".
            throw new IllegalStateException("Dynamic AI outline generation failed: " + e.getMessage(), e);
        }
    }

    /** A checkpointed organized result when reusable, else the result of a fresh organize phase (null if empty). */
    private OrganizedDocument organizeOrReuse(CreateOutlineContext context,
                                              BiConsumer<ProposalOutlineEventType, String> notify) {
        Integer outlineId = context.outlineId();
        // Reuse a prior organize phase checkpointed for the same scope and documents.
        if (context.checkpointScope() != null) {
            Optional<OutlineGenerationCheckpointStore.Checkpoint> checkpoint =
                    checkpointStore.find(context.checkpointScope(), context.documentIds());
            // A checkpoint whose organized field is null falls through to a fresh organize phase
            // instead of being reused.
            if (checkpoint.isPresent() && checkpoint.get().organized() != null) {
                log.info("Reusing checkpointed organized document for outlineId={}", outlineId);
                notify.accept(ProposalOutlineEventType.DOCUMENT_PROGRESS, REUSING_PREVIOUS_ANALYSIS_PAYLOAD);
                return checkpoint.get().organized();
            }
        }
        return runOrganizePhaseOrNull(context, notify);
    }

    /** Organize the documents; returns null when nothing could be organized. */
    private OrganizedDocument runOrganizePhaseOrNull(CreateOutlineContext context,
                                                     BiConsumer<ProposalOutlineEventType, String> notify) {
        notify.accept(ProposalOutlineEventType.STREAMING_AND_CLASSIFYING,
                "Reading through your document and organizing its content");
        // Settings for the PROPOSAL_OUTLINE feature are resolved here and again in the refinement
        // step, each at the moment that step runs.
        SystemAiSettingsResolvedDto aiSettings = llmFeatureProviderResolver.resolve(LlmFeature.PROPOSAL_OUTLINE);
        OrganizedDocument organized = organizerService.organize(context.runSegment(),
                context.documentIds(), context.frame(), aiSettings, notify);
        // The method returns null before any save when the section map is empty. As a result, this
        // class only checkpoints organize results that have sections.
        if (organized.sections().isEmpty()) {
            return null;
        }
        if (context.checkpointScope() != null) {
            checkpointStore.saveOrganized(context.checkpointScope(), context.documentIds(), organized);
        }
        return organized;
    }

    /**
     * Degrade once to {@link AIProposalOutlineStrategy}, recording the {@code LEGACY_FALLBACK} degrade and the
     * {@code outline_fallback_legacy} log marker.
     */
    private GenerationResult fallBackToLegacyStrategy(CreateOutlineContext context,
                                                      BiConsumer<ProposalOutlineEventType, String> notify) {
        // The degrade is recorded in the log marker, the meter and the run recorder before
        // delegation, so it is counted even if the legacy run then throws.
        log.warn(FALLBACK_LOG_MARKER,
                context.owner().type(), context.owner().id(), context.outlineId());
        outlineMetrics.recordDegrade(OutlineMetrics.Degrade.LEGACY_FALLBACK);
        runRecorder.recordDegrade(context.runSegment(), OutlineMetrics.Degrade.LEGACY_FALLBACK);
        notify.accept(ProposalOutlineEventType.STREAMING_AND_CLASSIFYING, FALLBACK_NOTICE_MESSAGE);
        // The same context and notify callback are passed on. The legacy strategy does not read
        // the frame; it classifies the documents itself.
        GenerationResult legacyResult = legacyStrategy.createOutline(context, notify);
        return appendFallbackRisk(legacyResult);
    }

    /** Append the fallback {@code ANALYSIS_GAP} risk onto the legacy result. */
    private GenerationResult appendFallbackRisk(GenerationResult legacyResult) {
        // The legacy risks are copied into a new list so the fallback risk can be added. The
        // result is then rebuilt, keeping the legacy outline and document mapping.
        List<RiskAmbiguityDto> risks = new ArrayList<>(legacyResult.risksAndAmbiguities());
        risks.add(RiskAmbiguityDto.builder()
                .type(RiskAmbiguityType.ANALYSIS_GAP)
                .description(FALLBACK_RISK_DESCRIPTION)
                .recommendation(FALLBACK_RISK_RECOMMENDATION)
                .build());
        return GenerationResult.forAI(legacyResult.outlineStructure(), legacyResult.documentMapping(), risks);
    }

    /** Generate and validate the outline; an empty outline JSON is treated as a failure. */
    private ProposalOutlineGenerationService.ValidatedOutlineResult runGenerateAndValidatePhase(CreateOutlineContext context,
                                                      OrganizedDocument organized,
                                                      BiConsumer<ProposalOutlineEventType, String> notify) {
        ProposalOutlineGenerationService.ValidatedOutlineResult validated =
                generateHierarchicallyOrSingleCall(context, organized, notify);
        // Rejecting "{}" here keeps the parse phase from running on an empty outline;
        // createOutline wraps this throw.
        if (EMPTY_OUTLINE_JSON.equals(validated.finalResponseJson())) {
            throw new IllegalStateException("Dynamic generation returned empty outline JSON");
        }
        return validated;
    }

    /** Generate via the hierarchical path when it applies and succeeds; otherwise the single-call path. */
    private ProposalOutlineGenerationService.ValidatedOutlineResult generateHierarchicallyOrSingleCall(CreateOutlineContext context,
                                                  OrganizedDocument organized,
                                                  BiConsumer<ProposalOutlineEventType, String> notify) {
        // The hierarchical path is tried only when the service is present and shouldUse accepts
        // the organized sections. A null result from it counts as failure and falls through to the
        // single call after a warning.
        if (hierarchicalService != null && hierarchicalService.shouldUse(organized.sections())) {
            ProposalOutlineGenerationService.ValidatedOutlineResult hierarchical =
                    hierarchicalService.generateAndParseValidated(context.checkpointScope(),
                            context.runSegment(), context.documentIds(), organized.sections(), context.frame(),
                            organized.requiredPoints(), context.clarificationAnswers(), context.structureProposal(), notify);
            if (hierarchical != null) {
                return hierarchical;
            }
            log.warn("outline_hierarchical_fallback_single_call ownerType={} ownerId={} outlineId={}",
                    context.owner().type(), context.owner().id(), context.outlineId());
        }
        // The single-call path takes the outline id, whereas the hierarchical path takes the
        // checkpoint scope and document ids.
        return generationService.generateAndParseValidated(context.runSegment(), context.outlineId(), organized.sections(),
                context.frame(), organized.requiredPoints(), context.clarificationAnswers(), context.structureProposal(), notify);
    }

    /** Parse risks + coverage, refine, record prompt reach, and assemble the result. */
    private GenerationResult runParsePhase(CreateOutlineContext context, OrganizedDocument organized,
                                           ProposalOutlineGenerationService.ValidatedOutlineResult validated,
                                           BiConsumer<ProposalOutlineEventType, String> notify) {
        notify.accept(ProposalOutlineEventType.PARSING_RESPONSE, "Reviewing the generated outline");
        FlatOutlineStructureDto structure = validated.structure();
        // When the generated structure has no required points, the organizer's points are used, so
        // coverage and refinement below have something to check against.
        if (structure.getRequiredPoints() == null || structure.getRequiredPoints().isEmpty()) {
            structure.setRequiredPoints(organized.requiredPoints());
        }
        // Runs after the fallback above, so reconciliation sees whichever required points the
        // structure ends up with.
        reconcileRequiredPointIds(context, structure);
        // Classification is set before refinement, which copies it onto any replacement structure.
        structure.setClassification(context.classification());
        List<RiskAmbiguityDto> risks = new ArrayList<>(parserService.parseRisksAndAmbiguities(validated.finalResponseJson()));
        // Coverage risks are added to the parsed risks; the refinement step may later replace
        // every COVERAGE_GAP entry in this list.
        risks.addAll(coverageService.computeCoverage(structure));
        Integer outlineId = context.outlineId();
        structure = applyCoverageRefinementIfKept(context, outlineId, structure, risks, notify);
        // The remaining ANALYSIS_GAP risks are added after refinement, so its COVERAGE_GAP removal
        // cannot touch them. The list ends up ordered as parsed and coverage risks, then batch
        // gap, trim, structural and failed-volume risks.
        addAnalysisGapRisk(organized, risks);
        recordStructurePromptReach(context, outlineId, organized, validated);
        appendTrimRiskIfSectionsDropped(context, outlineId, validated, risks);
        appendStructuralRiskIfUnresolved(validated, risks);
        appendFailedVolumesRisk(validated, risks);
        // The mapping is rebuilt from the request's document ids, not taken from the organizer
        // output.
        Map<Integer, Set<String>> documentMapping = buildDocumentMapping(context.documentIds());
        return GenerationResult.forAI(structure, documentMapping, risks);
    }

    /**
     * Reconcile the generated required-point ids against the outline's active requirements. Best-effort:
     * failures are logged and generation continues.
     */
    private void reconcileRequiredPointIds(CreateOutlineContext context, FlatOutlineStructureDto structure) {
        // Skipped when there is no outline id or when either collaborator is absent.
        if (context.outlineId() == null || requiredPointIdReconciler == null || requirementRepository == null) {
            return;
        }
        try {
            requiredPointIdReconciler.reconcile(context.outlineId(), context.runSegment(), structure,
                    requirementRepository.findActiveByOutlineId(context.outlineId(), context.owner().workspaceId()));
        } catch (Exception e) {
            log.warn("Could not reconcile required-point ids for outlineId={}: {}", context.outlineId(), e.getMessage());
        }
    }

    /**
     * Refine the outline when required points exist; if a different structure comes back, keep it and
     * re-compute coverage risks against it.
     */
    private FlatOutlineStructureDto applyCoverageRefinementIfKept(CreateOutlineContext context, Integer outlineId,
                                                  FlatOutlineStructureDto structure, List<RiskAmbiguityDto> risks,
                                                  BiConsumer<ProposalOutlineEventType, String> notify) {
        List<RequiredPoint> requiredPoints = structure.getRequiredPoints();
        // Without required points there is nothing to cover, so no refinement call is made and the
        // existing coverage risks stand.
        if (requiredPoints == null || requiredPoints.isEmpty()) {
            return structure;
        }
        List<RequiredPoint> uncovered = coverageService.findUncovered(structure);
        SystemAiSettingsResolvedDto aiSettings = llmFeatureProviderResolver.resolve(LlmFeature.PROPOSAL_OUTLINE);
        FlatOutlineStructureDto refined = refinementService.refineIfGaps(outlineId, context.runSegment(), structure,
                requiredPoints, uncovered, aiSettings, notify);
        // This compares identity, not equality. Refinement signals no change by returning the same
        // instance, so an equal but new object is still treated as a replacement.
        if (refined == structure) {
            return structure;
        }
        refined.setClassification(structure.getClassification());
        // Removes every COVERAGE_GAP in the list, whether it came from computeCoverage or from the
        // parsed response, and then recomputes coverage against the refined outline.
        risks.removeIf(risk -> risk.getType() == RiskAmbiguityType.COVERAGE_GAP);
        risks.addAll(coverageService.computeCoverage(refined));
        return refined;
    }

    /**
     * Record the source inventory and the sections reached in the structure prompt. Reached = inventory minus
     * any sections the validated generation labelled as not analyzed.
     */
    private void recordStructurePromptReach(CreateOutlineContext context, Integer outlineId,
                                            OrganizedDocument organized,
                                            ProposalOutlineGenerationService.ValidatedOutlineResult validated) {
        Map<String, String> sections = organized.sections();
        // Nothing is recorded when the organizer's section map is null or empty.
        if (sections == null || sections.isEmpty()) {
            return;
        }
        runRecorder.recordSourceInventory(context.runSegment(), sections);
        // LinkedHashSet keeps the organizer's section order. For example, sections {A, B, C} with
        // dropped [C] give reached {A, B}.
        Set<String> reached = new LinkedHashSet<>(sections.keySet());
        List<String> dropped = validated.droppedSectionLabels();
        reached.removeAll(dropped);
        // Warns only when labels were dropped and none of them matched a section key. For example,
        // dropped [X] against {A, B, C} leaves all three; partial matches are not flagged.
        if (!dropped.isEmpty() && reached.size() == sections.size()) {
            log.warn("outline_source_reach_label_mismatch outlineId={} dropped={} matchedNone=true",
                    outlineId, dropped.size());
        }
        runRecorder.recordPromptedSections(context.runSegment(), OutlineRunRecorder.PromptPhase.STRUCTURE, reached);
    }

    /** If content was dropped to fit the AI's prompt, record an {@code ANALYSIS_GAP} risk naming the dropped sections. */
    private void appendTrimRiskIfSectionsDropped(CreateOutlineContext context, Integer outlineId,
                                                 ProposalOutlineGenerationService.ValidatedOutlineResult validated,
                                                 List<RiskAmbiguityDto> risks) {
        // Unlike the helper in AIProposalOutlineStrategy, this one also records a
        // PROMPT_CONTENT_TRIMMED degrade in metrics and in the run recorder before adding the
        // risk.
        List<String> dropped = validated.droppedSectionLabels();
        if (dropped.isEmpty()) {
            return;
        }
        // At least one section was removed from the prompt.
        outlineMetrics.recordDegrade(OutlineMetrics.Degrade.PROMPT_CONTENT_TRIMMED);
        runRecorder.recordDegrade(context.runSegment(), OutlineMetrics.Degrade.PROMPT_CONTENT_TRIMMED);
        risks.add(RiskAmbiguityDto.builder()
                .type(RiskAmbiguityType.ANALYSIS_GAP)
                .description("Content exceeded AI limits; the following was not analyzed for the outline: "
                        + String.join(", ", dropped))
                .recommendation(TRIM_RISK_RECOMMENDATION)
                .build());
    }

    /**
     * If the generated outline still violated a structural rule the validator could not autonomously fix, append an
     * {@code ANALYSIS_GAP} risk listing the unmet rules so reviewers know the outline may need regeneration. No risk
     * is added on a clean pass.
     */
    private void appendStructuralRiskIfUnresolved(ProposalOutlineGenerationService.ValidatedOutlineResult validated,
                                                  List<RiskAmbiguityDto> risks) {
        List<OutlineContractValidator.Violation> unresolved = validated.unresolvedViolations();
        if (unresolved.isEmpty()) {
            return;
        }
        // The description carries one rule name per violation, comma-joined inside the
        // parentheses; a repeated rule appears repeatedly.
        String ruleNames = unresolved.stream()
                .map(OutlineContractValidator.Violation::rule)
                .collect(Collectors.joining(", "));
        risks.add(RiskAmbiguityDto.builder()
                .type(RiskAmbiguityType.ANALYSIS_GAP)
                .description("Generated outline did not meet structural expectations (" + ruleNames + ")")
                .recommendation(STRUCTURAL_RISK_RECOMMENDATION)
                .build());
    }

    /**
     * If one or more outline volumes could not be fully detailed, surface an {@code ANALYSIS_GAP} risk naming
     * only those volumes. No risk on a clean pass.
     */
    private void appendFailedVolumesRisk(ProposalOutlineGenerationService.ValidatedOutlineResult validated,
                                         List<RiskAmbiguityDto> risks) {
        // For example, failed ["Volume II"] gives a description ending "contain top-level sections
        // only: Volume II".
        List<String> failed = validated.failedVolumeLabels();
        if (failed.isEmpty()) {
            return;
        }
        risks.add(RiskAmbiguityDto.builder()
                .type(RiskAmbiguityType.ANALYSIS_GAP)
                .description("The following outline volumes could not be fully detailed and contain top-level "
                        + "sections only: " + String.join(", ", failed))
                .recommendation(FAILED_VOLUMES_RECOMMENDATION)
                .build());
    }

    /** If any document segments could not be analyzed, record an {@code ANALYSIS_GAP} risk naming how many. */
    private void addAnalysisGapRisk(OrganizedDocument organized, List<RiskAmbiguityDto> risks) {
        // A count of zero or less adds nothing. For example, 2 failed batches out of 10 reads "2
        // of 10 document segments could not be analyzed; ...".
        if (organized.failedBatches() <= 0) {
            return;
        }
        risks.add(RiskAmbiguityDto.builder()
                .type(RiskAmbiguityType.ANALYSIS_GAP)
                .description(organized.failedBatches() + " of " + organized.totalBatches()
                        + " document segments could not be analyzed; some requirements may be missing from this outline.")
                .recommendation(ANALYSIS_GAP_RECOMMENDATION)
                .build());
    }

    /**
     * Every requested id maps to the same immutable set {"dynamic"}. For example, ids [7, 9] give
     * {7=[dynamic], 9=[dynamic]}, and a repeated id collapses to one key.
     */
    private Map<Integer, Set<String>> buildDocumentMapping(List<Integer> documentIds) {
        Map<Integer, Set<String>> mapping = new HashMap<>();
        for (Integer id : documentIds) {
            mapping.put(id, Set.of("dynamic"));
        }
        return mapping;
    }
}
