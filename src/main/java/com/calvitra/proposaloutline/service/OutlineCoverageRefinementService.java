/*
 * Closes requirement-coverage gaps in a flat proposal outline by asking an LLM which existing
 * section should absorb each uncovered required point, then merging the returned point ids into
 * those sections' coveredPointIds. refineIfGaps gates on shouldRefine and hands off to
 * attemptRefinement. That method loops in passes: capForResponseBudget picks a prefix batch sized
 * to the output token budget, and callAndParseWithRetry prompts the model with position-based
 * "S<n>" section ids and parses the reply. applyPatch then folds the reply into a new outline
 * instance. Each pass works on the outline as refined so far, and the queue always advances past
 * the batch just sent. Gaps still queued at the end are reported as a degrade to both
 * OutlineMetrics and OutlineRunRecorder.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.RefinementPatch;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.systemaisettings.dto.ResolvedProviderSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.LlmTokenLimitResolver;
import com.calvitra.technicalalignment.service.JsonRepairService;
import com.calvitra.visi.service.VisiLlmResponseHelper;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Coverage-guided refinement. After generation, measures how many extracted
 * {@link RequiredPoint}s are covered by the outline's sections; if more than
 * {@link #refineThreshold} of the points are uncovered it makes bounded blend-in LLM
 * calls — handing the model the existing section index plus the still-uncovered points
 * and asking only "which existing section should absorb which point". No sections are
 * removed, none are added, and the outline is never regenerated.
 *
 * <p>Safety: refinement NEVER fails the run — any error, retry exhaustion, or unparsable
 * patch logs a warning and keeps the outline as refined so far (or the original). It
 * runs only when {@link #refineEnabled} is set.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OutlineCoverageRefinementService {

    /**
     * Sampling temperature handed to chatOptionsFor on every blend-in call, alongside the resolved
     * token budget.
     */
    static final double REFINEMENT_TEMPERATURE = 0.2;
    /** Default refinement output budget in tokens. */
    static final int REFINEMENT_MAX_TOKENS_DEFAULT = 8000;
    /**
     * Attempts at the call+parse per pass; failures before the last attempt are retried.
     */
    static final int REFINEMENT_ATTEMPTS = 2;

    /** Prefix of the opaque synthetic section ids handed to the model (e.g. "S0"). */
    private static final String SYNTHETIC_ID_PREFIX = "S";

    /**
     * Conservative characters-per-token for the output-budget ceiling, so the
     * uncovered-point list is packed toward — but never past — the truncation limit.
     */
    private static final double CONSERVATIVE_CHARS_PER_TOKEN = 2.0;

    /**
     * Worst-case characters the model may spend per uncovered point in its patch, on top
     * of the point's id. Points accumulate into a batch until their estimated reply cost
     * would exceed the output budget.
     */
    private static final int PER_POINT_RESPONSE_OVERHEAD_CHARS = 48;

    /**
     * Characters reserved in the batch budget for the patch envelope itself, beneath the
     * per-point overheads.
     */
    private static final int RESPONSE_WRAPPER_OVERHEAD_CHARS = 24;

    /**
     * System prompt: blend-in only. We ask for which section should absorb which
     * still-uncovered point, never for new sections and never for a rewritten outline.
     */
    private static final String REFINEMENT_SYSTEM_PROMPT = """
            You are closing requirement-coverage gaps in a proposal outline. You are given a
            SECTION INDEX listing every existing section's id and title, and a list of REQUIRED
            POINTS that are NOT currently addressed by any section. For each uncovered point,
            decide which EXISTING section (by sectionId) should be extended to cover it — do not
            invent new sections; a point that fits no existing section should simply be left out
            of your response.

            The sectionId values are opaque tokens (e.g. "S12") — copy them from the section index
            exactly as given.

            Reply with STRICT JSON ONLY, no prose, in exactly this shape:
            {"sectionUpdates":[{"sectionId":"<id from the section index>","addCoveredPointIds":["<point id>", ...]}, ...]}
            Only include sectionIds that are gaining new covered points.
            """;

    /**
     * The two placeholders are filled in order by callRefinementLlm: first the section index JSON
     * from buildSectionIndex, then the serialized batch of uncovered points.
     */
    private static final String REFINEMENT_USER_TEMPLATE = """
            SECTION INDEX (existing sections; you may only use these ids):
            %s

            UNCOVERED REQUIRED POINTS (must be addressed):
            %s
            """;

    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver providerResolver;
    private final ObjectMapper objectMapper;
    private final JsonRepairService jsonRepairService;
    private final LlmTokenLimitResolver llmTokenLimitResolver;

    /** Degrade metrics. Spring wires the real bean. */
    @Autowired
    @Lazy
    private OutlineMetrics outlineMetrics = new OutlineMetrics(new SimpleMeterRegistry());

    /** Run-detail recorder — receives the blend-in token spend and degrades. */
    @Autowired
    @Lazy
    private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    /** Env-overridable kill-switch, default on. */
    @Value("${proposal.outline.coverage.refine-enabled:true}")
    private boolean refineEnabled;

    /**
     * Env-overridable: refinement fires only when the uncovered fraction of required
     * points is STRICTLY greater than this. Default 10%.
     */
    @Value("${proposal.outline.coverage.refine-threshold:0.10}")
    private double refineThreshold;

    /**
     * Ceiling on blend-in passes per run. Each pass works through as many gaps as its
     * output budget allows; reaching the cap with gaps still open is recorded as a degrade.
     */
    @Value("${proposal.outline.coverage.refine-max-passes:8}")
    private int refineMaxPasses;

    /**
     * Blend-in call output budget, used only when the provider ceiling is unknown.
     */
    @Value("${proposal.outline.refinement.max-tokens:8000}")
    private int refinementMaxTokensFallback;

    /**
     * Refines {@code outline} toward full coverage and returns the result. Returns the
     * original outline untouched when refinement is disabled, when coverage is within the
     * threshold, or on any error. Never throws.
     */
    public FlatOutlineStructureDto refineIfGaps(
            Integer outlineId,
            OutlineRunRecorder.Segment segment,
            FlatOutlineStructureDto outline,
            List<RequiredPoint> requiredPoints,
            List<RequiredPoint> uncovered,
            SystemAiSettingsResolvedDto aiSettings,
            BiConsumer<ProposalOutlineEventType, String> notify) {

        // Gate failure returns the caller's own instance, so callers can detect "no refinement" by
        // identity.
        if (!shouldRefine(requiredPoints, uncovered)) {
            return outline;
        }

        try {
            // The notification sits inside the try, so a failing callback is also swallowed and
            // the original outline returned.
            notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE, "Matching every requirement to a section");

            // Exceptions escaping attemptRefinement come from setup steps such as token-limit
            // resolution; per-pass failures are handled inside its loop.
            return attemptRefinement(segment, outlineId, outline, requiredPoints, uncovered, aiSettings);
        } catch (Exception e) {
            // Degrade open: never fail the outline pipeline over a refinement blip.
            log.warn("Coverage refinement pass failed; keeping the original outline: {}", e.getMessage());
            return outline;
        }
    }

    /**
     * Example: with 20 required points and refineThreshold 0.10, 2 uncovered gives 0.10, which is
     * not strictly greater, so no pass runs; 3 uncovered gives 0.15 and refinement proceeds.
     */
    private boolean shouldRefine(List<RequiredPoint> requiredPoints, List<RequiredPoint> uncovered) {
        if (!refineEnabled) {
            return false;
        }
        // Checking emptiness before the division guarantees requiredPoints.size() is non-zero.
        if (requiredPoints == null || requiredPoints.isEmpty() || uncovered == null || uncovered.isEmpty()) {
            return false;
        }
        double uncoveredFraction = (double) uncovered.size() / requiredPoints.size();
        // Strictly greater than the threshold triggers a pass.
        return uncoveredFraction > refineThreshold;
    }

    /**
     * Runs blend-in passes over the outline, keeping a cumulative view. Each pass works
     * through as many still-unclaimed gaps as its output budget allows. The loop stops
     * when the queue is empty, the pass cap is reached, no point fits the budget, or a
     * pass fails.
     */
    private FlatOutlineStructureDto attemptRefinement(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            FlatOutlineStructureDto outline,
            List<RequiredPoint> requiredPoints,
            List<RequiredPoint> uncovered,
            SystemAiSettingsResolvedDto aiSettings) throws JsonProcessingException {

        // Checked before getFramework() and getSettings() are dereferenced below.
        if (!ResolvedProviderSettings.isNameable(aiSettings)) {
            log.warn("Coverage refinement skipped for outlineId={}: no usable provider settings", outlineId);
            return outline;
        }

        // The same resolved limit drives both batch sizing in capForResponseBudget and the
        // maxTokens option on each call, so the packing estimate matches the real reply ceiling.
        int maxTokens = llmTokenLimitResolver.resolveMaxOutputTokens(
                aiSettings.getFramework().getPropertyKey(), aiSettings.getSettings().getModel(),
                "proposal-outline-refinement", refinementMaxTokensFallback);

        // current starts as the caller's outline and is replaced by each applied patch; outline
        // itself stays unchanged for the before/after count in the log.
        FlatOutlineStructureDto current = outline;
        // queue is the caller's list and is only ever narrowed with subList views, never modified.
        List<RequiredPoint> queue = uncovered;
        int pass = 0;
        // The loop always ends: every iteration either breaks or removes a non-empty batch from
        // the front of the queue.
        while (pass < refineMaxPasses && !queue.isEmpty()) {
            // The batch is a contiguous prefix of queue, which is what lets the subList below skip
            // exactly the points just sent.
            List<RequiredPoint> batch = capForResponseBudget(queue, maxTokens);
            // A point whose id alone overflows the budget can name nothing in a reply,
            // so looping on it would spend touchless calls. Stop and say why.
            if (batch.isEmpty()) {
                log.warn("Coverage refinement stopped: output budget of {} tokens fits no uncovered point",
                        maxTokens);
                break;
            }
            // Incremented before the call, so a failed pass still counts toward refineMaxPasses
            // and appears in the logs.
            pass++;
            try {
                RefinementPatch patch = callAndParseWithRetry(segment, outlineId, current, batch, aiSettings,
                        maxTokens);
                current = applyPatch(current, patch);
            } catch (Exception e) {
                log.warn("Coverage refinement pass {} failed; keeping the {} gap(s) closed so far: {}",
                        pass, queue.size() - batch.size(), e.getMessage());
                // Breaking before the queue advances leaves the failed batch in queue, so
                // recordUnattemptedGaps reports it as a capped degrade.
                break;
            }
            // This batch never reappears, whatever the patch did.
            queue = queue.subList(batch.size(), queue.size());
        }

        // Runs on every exit path; cap reached, empty budget and failed pass all leave a non-empty
        // queue and trigger the degrade.
        recordUnattemptedGaps(segment, outlineId, queue, uncovered.size(), pass);

        // The guard skips the two countCovered scans when info logging is off.
        if (log.isInfoEnabled()) {
            log.info("Coverage refinement applied over {} pass(es): {} -> {} of {} required points covered",
                    pass, countCovered(outline, requiredPoints), countCovered(current, requiredPoints),
                    requiredPoints.size());
        }
        return current;
    }

    /**
     * Records the gaps the pass budget left behind, so an admin sees
     * {@code COVERAGE_REFINEMENT_CAPPED} instead of a success that silently
     * under-covered the outline.
     */
    private void recordUnattemptedGaps(OutlineRunRecorder.Segment segment, Integer outlineId,
            List<RequiredPoint> queue, int totalGaps, int passes) {
        // An empty queue means every gap was sent in some batch, even if the model placed none of
        // them, so nothing is recorded.
        if (queue.isEmpty()) {
            return;
        }
        log.info("Coverage refinement left {} of {} gaps unattempted after {} pass(es)",
                queue.size(), totalGaps, passes);
        // Recorded in both the global metrics and the per-run segment so the degrade shows in
        // aggregate counts and in this run's details.
        outlineMetrics.recordDegrade(OutlineMetrics.Degrade.COVERAGE_REFINEMENT_CAPPED);
        runRecorder.recordDegrade(segment, OutlineMetrics.Degrade.COVERAGE_REFINEMENT_CAPPED);
    }

    /**
     * The longest prefix of {@code uncovered} whose worst-case patch reply fits
     * {@code maxOutputTokens}.
     */
    static List<RequiredPoint> capForResponseBudget(List<RequiredPoint> uncovered, int maxOutputTokens) {
        // Example: maxTokens 8000 gives 8000 * 2.0 - 24 = 15976 chars; with point ids like "RP-12"
        // (5 chars) each point costs 53, so 301 points fit (15953) and the 302nd (16006) is cut.
        double budgetChars = (double) maxOutputTokens * CONSERVATIVE_CHARS_PER_TOKEN
                - RESPONSE_WRAPPER_OVERHEAD_CHARS;
        List<RequiredPoint> kept = new ArrayList<>();
        double usedChars = 0;
        for (RequiredPoint point : uncovered) {
            // A null id is charged only the fixed overhead.
            double cost = PER_POINT_RESPONSE_OVERHEAD_CHARS
                    + (point.id() == null ? 0 : point.id().length());
            // break rather than continue keeps the result a strict prefix; a budget under 48 chars
            // (maxTokens below 36) returns an empty list, which stops the caller's loop.
            if (usedChars + cost > budgetChars) {
                break;
            }
            usedChars += cost;
            kept.add(point);
        }
        return kept;
    }

    /**
     * Calls the model and parses the patch, retrying the whole call+parse up to
     * {@link #REFINEMENT_ATTEMPTS} on any failure. A failure on the final attempt is
     * thrown; the caller then stops refining.
     */
    private RefinementPatch callAndParseWithRetry(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            FlatOutlineStructureDto outline,
            List<RequiredPoint> uncovered,
            SystemAiSettingsResolvedDto aiSettings,
            int maxTokens) throws JsonProcessingException {
        // With REFINEMENT_ATTEMPTS = 2 this loop makes one caught attempt, and the code after it
        // makes the one uncaught attempt, for two calls in total.
        for (int attempt = 1; attempt < REFINEMENT_ATTEMPTS; attempt++) {
            try {
                String raw = callRefinementLlm(segment, outlineId, outline, uncovered, aiSettings, maxTokens);
                // Any failure, from the network call through JSON repair to mapping, lands in the
                // catch below and triggers another try.
                return parseRefinementPatch(raw, segment.attribution());
            } catch (Exception e) {
                log.warn("Coverage refinement attempt {} of {} failed, retrying: {}",
                        attempt, REFINEMENT_ATTEMPTS, e.getMessage());
            }
        }
        // Final attempt: let the failure propagate so the caller degrades open.
        String raw = callRefinementLlm(segment, outlineId, outline, uncovered, aiSettings, maxTokens);
        return parseRefinementPatch(raw, segment.attribution());
    }

    private String callRefinementLlm(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            FlatOutlineStructureDto outline,
            List<RequiredPoint> uncovered,
            SystemAiSettingsResolvedDto aiSettings,
            int maxTokens) throws JsonProcessingException {

        // A fresh client per attempt carries the REFINE token sink, so every attempt's spend,
        // including failed ones, reaches the run recorder.
        ChatClient chatClient = llmResponseHelper
                .buildAttributedChatClient(aiSettings, segment.attribution(),
                        runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.REFINE));

        // Ids are list positions of this outline snapshot; applyPatch later resolves them against
        // the same current outline, so the positions line up.
        String sectionIndexJson = buildSectionIndex(outline);
        // The whole RequiredPoint records of the batch are serialized, giving the model the point
        // ids it must echo back.
        String uncoveredJson = objectMapper.writeValueAsString(uncovered);
        String userMessage = REFINEMENT_USER_TEMPLATE.formatted(sectionIndexJson, uncoveredJson);

        return chatClient.prompt()
                .system(REFINEMENT_SYSTEM_PROMPT)
                .user(userMessage)
                .options(providerResolver.chatOptionsFor(aiSettings, REFINEMENT_TEMPERATURE, maxTokens))
                .call()
                .content();
    }

    /** Builds the opaque-id section index (id ↔ title) given to the model. */
    private String buildSectionIndex(FlatOutlineStructureDto outline) throws JsonProcessingException {
        // Map.of rejects null values, hence the empty-string substitute for a missing title below.
        List<Map<String, String>> index = new ArrayList<>();
        List<FlatOutlineSectionDto> sections = outline.getSections();
        // Position i becomes "S" + i, so the third section is "S2"; parseSyntheticId reverses this
        // mapping.
        for (int i = 0; i < sections.size(); i++) {
            FlatOutlineSectionDto section = sections.get(i);
            index.add(Map.of(
                    "sectionId", SYNTHETIC_ID_PREFIX + i,
                    "title", section.getTitle() == null ? "" : section.getTitle()
            ));
        }
        return objectMapper.writeValueAsString(index);
    }

    /**
     * Strips markdown fences and parses the patch, repairing on a parse failure via
     * {@link JsonRepairService#validateAndRepairOrThrow}.
     */
    private RefinementPatch parseRefinementPatch(String rawResponse, LlmCallAttribution attribution)
            throws JsonProcessingException {
        // Fences are stripped before the first parse, so fenced but valid JSON never reaches the
        // repair path.
        String json = JsonRepairService.stripMarkdownCodeBlock(rawResponse);
        try {
            return objectMapper.readValue(json, RefinementPatch.class);
        } catch (JsonProcessingException e) {
            log.warn("Refinement patch did not parse directly, attempting repair: {}", e.getMessage());
            // Repair runs only after a direct parse fails; if the repaired text still fails to
            // map, the exception propagates to the retry loop.
            json = jsonRepairService.validateAndRepairOrThrow(attribution, json, json,
                    "coverage-refinement-patch", JsonRepairService.JsonType.OBJECT);
            return objectMapper.readValue(json, RefinementPatch.class);
        }
    }

    /**
     * Deterministically folds the patch into the outline: for each update, resolve the
     * synthetic id to a position and append the model's point IDs onto that section's
     * {@code coveredPointIds} (deduplicated, order-preserving). Section count, order,
     * titles, {@code requiredPoints}, {@code classification}, and
     * {@code alignmentSummary} are carried over unchanged.
     *
     * <p>Returns the original outline when the patch is empty or references no known
     * sectionId — refinement must never churn or corrupt the outline.
     */
    static FlatOutlineStructureDto applyPatch(
            FlatOutlineStructureDto original, RefinementPatch patch) {
        // An empty or null patch returns the same instance, with no rebuild.
        if (patch == null || patch.sectionUpdates() == null || patch.sectionUpdates().isEmpty()) {
            return original;
        }

        List<FlatOutlineSectionDto> sections = original.getSections();
        // Keyed by position with insertion order, so several updates naming the same section
        // accumulate into one list.
        Map<Integer, List<String>> additionsByPosition = new LinkedHashMap<>();
        Set<String> unmatched = new LinkedHashSet<>();

        for (RefinementPatch.SectionUpdate update : patch.sectionUpdates()) {
            // Null or blank ids are skipped without being listed as unmatched in the warning.
            if (update == null || update.sectionId() == null || update.sectionId().isBlank()) {
                continue;
            }
            Integer position = parseSyntheticId(update.sectionId(), sections.size());
            if (position == null) {
                unmatched.add(update.sectionId());
                continue;
            }
            // Point ids are appended exactly as the model returned them; they are not checked
            // against the batch or against requiredPoints.
            additionsByPosition
                    .computeIfAbsent(position, k -> new ArrayList<>())
                    .addAll(update.addCoveredPointIds() == null ? List.of() : update.addCoveredPointIds());
        }
        if (!unmatched.isEmpty()) {
            log.warn("Coverage refinement patch referenced unknown sectionId(s), skipped: {}", unmatched);
        }
        // Reached when every update was skipped or unmatched, so an unusable patch leaves the
        // outline instance unchanged.
        if (additionsByPosition.isEmpty()) {
            return original;
        }

        // Sections with no additions are reused as the same instances; only patched ones are
        // rebuilt.
        List<FlatOutlineSectionDto> patchedSections = new ArrayList<>();
        for (int i = 0; i < sections.size(); i++) {
            FlatOutlineSectionDto section = sections.get(i);
            List<String> additions = additionsByPosition.get(i);
            if (additions == null || additions.isEmpty()) {
                patchedSections.add(section);
                continue;
            }
            // Example: existing [A, B] plus additions [B, C, C] merges to [A, B, C].
            Set<String> merged = new LinkedHashSet<>();
            if (section.getCoveredPointIds() != null) {
                merged.addAll(section.getCoveredPointIds());
            }
            merged.addAll(additions);  // LinkedHashSet dedupes while preserving order
            // toBuilder carries every other section field over; only coveredPointIds is replaced
            // with a fresh list.
            patchedSections.add(section.toBuilder()
                    .coveredPointIds(new ArrayList<>(merged))
                    .build());
        }

        // The new structure sets only these four fields from the original plus the patched section
        // list.
        return FlatOutlineStructureDto.builder()
                .sections(patchedSections)
                .alignmentSummary(original.getAlignmentSummary())
                .requiredPoints(original.getRequiredPoints())
                .classification(original.getClassification())
                .build();
    }

    /**
     * Parses an opaque {@code S<n>} id back to its 0-based section position, returning
     * null when the id is malformed or out of range (the model invented an id) so the
     * caller can skip it rather than crash.
     */
    private static Integer parseSyntheticId(String sectionId, int sectionCount) {
        // The prefix match is case-sensitive, so "s3" is rejected.
        if (!sectionId.startsWith(SYNTHETIC_ID_PREFIX)) {
            return null;
        }
        try {
            // "S" alone or an oversized number throws NumberFormatException and yields null; "S03"
            // parses to 3, and "S-1" parses but fails the range check.
            int position = Integer.parseInt(sectionId.substring(SYNTHETIC_ID_PREFIX.length()));
            return (position >= 0 && position < sectionCount) ? position : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Counts required points covered by any section (used only for the success log). */
    private int countCovered(FlatOutlineStructureDto structure, List<RequiredPoint> requiredPoints) {
        // Each null case counts as zero covered, so the summary log cannot throw.
        if (structure == null || structure.getSections() == null || requiredPoints == null) {
            return 0;
        }
        // A union across sections, so a point claimed by several sections is counted once.
        Set<String> coveredIds = new LinkedHashSet<>();
        for (FlatOutlineSectionDto section : structure.getSections()) {
            if (section.getCoveredPointIds() != null) {
                coveredIds.addAll(section.getCoveredPointIds());
            }
        }
        int count = 0;
        for (RequiredPoint point : requiredPoints) {
            // Only ids of the given required points count; extra ids in coveredPointIds are
            // ignored.
            if (coveredIds.contains(point.id())) {
                count++;
            }
        }
        return count;
    }
}
