/*
 * Builds a proposal outline for large inputs in stages. One model call plans a skeleton of
 * volumes. Each volume's child sections are then expanded by further model calls, with the volumes
 * running in parallel on a shared executor. The pieces are assembled, parsed to a flat structure
 * and checked against the required points and any confirmed structure. When a checkpoint scope is
 * given, the skeleton and each finished volume are saved and looked up on the next run with the
 * same scope and document ids, so those calls are skipped. The notify callback receives progress
 * from both the calling thread and the executor threads.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.llmcall.LlmInvocation;
import com.calvitra.llmconfig.service.LlmProviderPins;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.OutlineClarificationAnswer;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.StructureProposal;
import com.calvitra.proposaloutline.frame.DocumentFrame;
import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;
import com.calvitra.technicalalignment.service.LLMService;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Hierarchical outline generation for large inputs (see {@link #shouldUse}).
 *
 * <p>Phase 1 (skeleton): one LLM call produces the volume structure. Phase 2 (expansion):
 * each volume is expanded in parallel on the sub-call executor, chunk by chunk. A failed
 * volume expansion is recorded as a failed volume label; a failed skeleton or a failed
 * assembly returns null so the caller can fall back to single-call generation.
 * The skeleton and expanded volumes are checkpointed so a retry reuses completed work.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class HierarchicalOutlineGenerationService {

    /**
     * Field names read from and written into the model's JSON. The skeleton root holds a volumes
     * array, each volume holds a children array of sections, and each expansion result carries
     * children plus an optional risks array.
     */
    private static final String VOLUMES_FIELD = "volumes";

    private static final String CHILDREN_FIELD = "children";

    private static final String RISKS_FIELD = "risksAndAmbiguities";

    private static final String COVERED_POINT_IDS_FIELD = "coveredPointIds";

    private static final String TITLE_FIELD = "title";

    private static final String SUBSECTIONS_FIELD = "subsections";

    /**
     * Formatted with a one-based volume number, the volume count and the title; for example, index
     * 0 of 4 titled Technical gives volume 1 of 4.
     */
    private static final String EXPANDING_VOLUME_MESSAGE =
            "Expanding outline volume %d of %d: %s";

    private static final String PLANNING_MESSAGE = "Planning the outline structure";

    /**
     * Sent through notify before the single retry of any model call, whether skeleton or chunk.
     */
    private static final String RETRY_NOTICE = "Had a brief hiccup — retrying now";

    private final LLMService llmService;

    private final ObjectMapper objectMapper;

    private final ProposalOutlineParserService parserService;

    private final OutlineContractValidator contractValidator;

    private final OutlineGenerationCheckpointStore checkpointStore;

    /**
     * Runs one expansion task per volume. Tasks call notify and the model concurrently, so the
     * callback must tolerate calls from several threads.
     */
    private final ExecutorService llmSubCallExecutor;

    /**
     * Handed, together with the heartbeat threshold, to LlmFutureAwaiter.await on every model
     * call.
     */
    private final ScheduledExecutorService outlineHeartbeatScheduler;

    /**
     * Not final, so it is not a constructor argument under RequiredArgsConstructor. The
     * initializer gives a working instance when the class is built without Spring, and Spring's
     * field injection replaces it with a lazily resolved reference.
     */
    @Lazy
    @Autowired
    private OutlineMetrics outlineMetrics = new OutlineMetrics(new SimpleMeterRegistry());

    /**
     * Same pattern as outlineMetrics. It also supplies the token sink for each model call and
     * records degrades and the sections each expansion prompt reached.
     */
    @Lazy
    @Autowired
    private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    /**
     * shouldUse compares with strictly greater-than, so 150000 total characters stays on the
     * single-call path and 150001 switches to this service.
     */
    @Value("${proposal.outline.hierarchical.threshold-chars:150000}")
    private int thresholdChars;

    /**
     * Character budget given to each expansion prompt builder. Sections that do not fit come back
     * as dropped labels and are excluded from the recorded prompt reach.
     */
    @Value("${proposal.outline.hierarchical.expansion-budget-chars:256000}")
    private int expansionBudgetChars;

    /**
     * Upper bound on expanded volumes. Volumes at index maxVolumes or beyond are never expanded
     * and are reported as failed; for example, with 8 and 10 volumes the last two titles fail.
     */
    @Value("${proposal.outline.hierarchical.max-volumes:8}")
    private int maxVolumes;

    /**
     * Number of sections per expansion call. chunkSections treats values below 1 as 1.
     */
    @Value("${proposal.outline.hierarchical.expansion-sections-per-chunk:3}")
    private int expansionSectionsPerChunk;

    /**
     * Wait limit passed to LlmFutureAwaiter.await. Each of the up to two attempts in
     * callWithSingleRetry is awaited with this value separately.
     */
    @Value("${proposal.outline.llm.timeout.seconds:930}")
    private long llmTimeoutSeconds;

    /**
     * Pause between a failed attempt and its retry. Zero or a negative value skips the pause.
     */
    @Value("${proposal.outline.llm.retry.backoff.ms:2000}")
    private long llmRetryBackoffMs;

    /**
     * Converted with Duration.ofMinutes and handed to the awaiter along with the heartbeat
     * scheduler.
     */
    @Value("${proposal.outline.generation.heartbeat-threshold-minutes:2}")
    private long heartbeatThresholdMinutes;

    /**
     * @return true when the organized sections' total length exceeds the configured
     * char threshold
     */
    public boolean shouldUse(Map<String, String> organizedSections) {
        if (organizedSections == null) {
            return false;
        }
        // Sums the lengths of all section bodies and ignores the keys. For example, 100000 plus
        // 60000 characters is 160000, which is above the default of 150000.
        int totalChars = organizedSections.values().stream().mapToInt(String::length).sum();
        return totalChars > thresholdChars;
    }

    /**
     * Run skeleton + parallel expansion + assembly + validation.
     *
     * @return the validated outline, or null when the skeleton phase or the assembly failed
     * (the caller then performs a fresh single-call generation)
     */
    public ProposalOutlineGenerationService.ValidatedOutlineResult generateAndParseValidated(
            CheckpointScope scope,
            OutlineRunRecorder.Segment segment,
            List<Integer> documentIds,
            Map<String, String> organizedSections,
            DocumentFrame frame,
            List<RequiredPoint> requiredPoints,
            List<OutlineClarificationAnswer> clarificationAnswers,
            StructureProposal structureProposal,
            BiConsumer<ProposalOutlineEventType, String> notify) {

        // A null skeleton means no usable volumes came back. Nothing is expanded, and the caller
        // falls back.
        SkeletonOutcome skeleton = skeletonOrReuse(segment, scope, documentIds,
                organizedSections, frame, requiredPoints, clarificationAnswers,
                structureProposal, notify);
        if (skeleton == null) {
            return null;
        }

        // Titles are taken in volumes-array order, and expandOneVolume later fetches each volume
        // by the same position. Index i of this list and of the array must therefore describe the
        // same volume.
        List<String> volumeTitles = OutlineAssembler.volumeTitles(skeleton.root());
        // Only the calling thread fills these two collectors, inside expandVolumes after each
        // future completes. The workers just return nodes.
        Map<Integer, JsonNode> expansions = new HashMap<>();
        List<String> failedVolumeLabels = new ArrayList<>();
        expandVolumes(segment, scope, documentIds, organizedSections, frame, requiredPoints, skeleton.root(),
                volumeTitles, expansions, failedVolumeLabels, notify);

        // Failed volume labels do not make the result null; they travel with it. Assembly receives
        // only the expansions that succeeded.
        return assembleAndValidate(skeleton, expansions, failedVolumeLabels, requiredPoints,
                structureProposal, segment.attribution());
    }

    /**
     * Reuse a checkpointed skeleton on retry, otherwise run the skeleton call (one retry).
     *
     * @return the skeleton outcome, or null when the skeleton call produced no usable volumes
     */
    private SkeletonOutcome skeletonOrReuse(
            OutlineRunRecorder.Segment segment,
            CheckpointScope scope,
            List<Integer> documentIds,
            Map<String, String> organizedSections,
            DocumentFrame frame,
            List<RequiredPoint> requiredPoints,
            List<OutlineClarificationAnswer> clarificationAnswers,
            StructureProposal structureProposal,
            BiConsumer<ProposalOutlineEventType, String> notify) {

        // outlineId is used only for logging and for prompt-reach recording, so a null scope is
        // allowed throughout.
        Integer outlineId = scope == null ? null : scope.outlineId();
        // A stored skeleton is reused only if it parses and still has a non-empty volumes array.
        // Otherwise it is ignored and a fresh skeleton call is made.
        Optional<String> checkpointed = findCheckpointedSkeleton(scope, documentIds);
        if (checkpointed.isPresent()) {
            JsonNode root = OutlineAssembler.parseOrNull(objectMapper, checkpointed.get());
            if (hasVolumes(root)) {
                log.info("Reusing checkpointed outline skeleton for outlineId={}", outlineId);
                // A reused skeleton reports no dropped section labels because no prompt was built
                // this time.
                return new SkeletonOutcome(root, checkpointed.get(), List.of());
            }
        }

        // The planning message is sent only when a real skeleton call is about to run.
        notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE, PLANNING_MESSAGE);
        HierarchicalOutlinePrompts.BuiltPrompt built = HierarchicalOutlinePrompts.buildSkeletonPrompt(
                organizedSections, frame, requiredPoints, clarificationAnswers,
                structureProposal, maxPromptChars());
        // A non-retryable failure and an exhausted retry both leave json null here, so both end in
        // the skeleton fallback below.
        String skeletonJson = callWithSingleRetry(segment, outlineId, built.prompt(), notify).json();
        JsonNode root = skeletonJson == null ? null : OutlineAssembler.parseOrNull(objectMapper, skeletonJson);
        if (!hasVolumes(root)) {
            log.warn("Hierarchical skeleton phase produced no usable volumes for outlineId={}", outlineId);
            // The degrade is counted both in the global metrics and in this run's recorder.
            outlineMetrics.recordDegrade(OutlineMetrics.Degrade.SKELETON_FALLBACK);
            runRecorder.recordDegrade(segment, OutlineMetrics.Degrade.SKELETON_FALLBACK);
            return null;
        }
        // Saved only after the skeleton has proved usable, so a later run never reuses an empty
        // plan.
        if (scope != null) {
            checkpointStore.saveSkeleton(scope, documentIds, skeletonJson);
        }
        return new SkeletonOutcome(root, skeletonJson, built.droppedSectionLabels());
    }

    /** Run (or reuse from checkpoint) the per-volume expansion calls on the sub-call executor. */
    private void expandVolumes(
            OutlineRunRecorder.Segment segment,
            CheckpointScope scope,
            List<Integer> documentIds,
            Map<String, String> organizedSections,
            DocumentFrame frame,
            List<RequiredPoint> requiredPoints,
            JsonNode skeletonRoot,
            List<String> volumeTitles,
            Map<Integer, JsonNode> expansions,
            List<String> failedVolumeLabels,
            BiConsumer<ProposalOutlineEventType, String> notify) {

        Integer outlineId = scope == null ? null : scope.outlineId();
        // Checkpointed expansions keyed by volume index. The map is empty when there is no scope
        // or no stored checkpoint.
        Map<Integer, String> checkpointedVolumes = findCheckpointedVolumes(scope, documentIds);
        int total = volumeTitles.size();

        // If the thread is already interrupted, nothing is submitted and every title, including
        // any beyond maxVolumes, is marked failed.
        if (Thread.currentThread().isInterrupted()) {
            log.warn("Thread interrupted; skipping all {} hierarchical expansion volume(s)", total);
            failedVolumeLabels.addAll(volumeTitles);
            return;
        }

        // Keyed by volume index. Volumes past maxVolumes have no entry, and the collection loop
        // below skips them.
        Map<Integer, Future<JsonNode>> futures = new LinkedHashMap<>();
        for (int i = 0; i < total; i++) {
            // Volumes past the cap are labelled failed here, before any submitted volume finishes,
            // so they come first in failedVolumeLabels.
            if (i >= maxVolumes) {
                failedVolumeLabels.add(volumeTitles.get(i));
            } else {
                final int index = i;
                // Each task captures its own index. The skeleton root and the checkpoint map are
                // shared across tasks and only read.
                futures.put(index, llmSubCallExecutor.submit(LlmProviderPins.propagating(() -> expandOneVolume(
                        segment, scope, documentIds, organizedSections, frame, requiredPoints,
                        skeletonRoot, checkpointedVolumes, index, total, volumeTitles.get(index), notify))));
            }
        }
        // Waits for the futures in volume order. A slow early volume delays collecting later
        // results but not their execution.
        for (int i = 0; i < total; i++) {
            Future<JsonNode> future = futures.get(i);
            if (future == null) {
                continue;
            }
            try {
                // get has no timeout here; the time limit is applied per model call inside
                // awaitCall.
                JsonNode expansion = future.get();
                // A null result means the volume had no child sections or a non-retryable chunk
                // failure aborted it.
                if (expansion != null) {
                    expansions.put(i, expansion);
                } else {
                    failedVolumeLabels.add(volumeTitles.get(i));
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up still see it.
                Thread.currentThread().interrupt();
                log.warn("Thread interrupted while awaiting volume {} of {}; cancelling remaining volume(s)",
                        i + 1, total);
                // The loop starts at i, so the volume being awaited is also cancelled and labelled
                // failed. Volumes already collected keep their results.
                for (int r = i; r < total; r++) {
                    Future<JsonNode> remaining = futures.get(r);
                    if (remaining != null) {
                        remaining.cancel(true);
                        failedVolumeLabels.add(volumeTitles.get(r));
                    }
                }
                return;
            } catch (ExecutionException e) {
                log.warn("Expansion failed for outlineId={} volume={} ({}): {}",
                        outlineId, i, volumeTitles.get(i), e.getMessage());
                // An exception thrown inside the task fails only this volume. For example, a
                // runtime error from a model call that is not an LlmGenerationException ends up
                // here.
                failedVolumeLabels.add(volumeTitles.get(i));
            }
        }
    }

    /** Expand one volume for the fan-out, reusing its checkpoint when present; null on failure. */
    private JsonNode expandOneVolume(
            OutlineRunRecorder.Segment segment,
            CheckpointScope scope,
            List<Integer> documentIds,
            Map<String, String> organizedSections,
            DocumentFrame frame,
            List<RequiredPoint> requiredPoints,
            JsonNode skeletonRoot,
            Map<Integer, String> checkpointedVolumes,
            int index,
            int total,
            String title,
            BiConsumer<ProposalOutlineEventType, String> notify) {

        Integer outlineId = scope == null ? null : scope.outlineId();
        // A stored expansion that no longer parses is ignored, and the volume is expanded again.
        String checkpointed = checkpointedVolumes.get(index);
        if (checkpointed != null) {
            JsonNode reused = OutlineAssembler.parseOrNull(objectMapper, checkpointed);
            if (reused != null) {
                log.info("Reusing checkpointed expansion for outlineId={} volume={}",
                        outlineId, index);
                return reused;
            }
        }
        notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE,
                String.format(EXPANDING_VOLUME_MESSAGE, index + 1, total, title));
        // Reads the volume by position from the skeleton. The skeleton node itself is never
        // modified, because chunk calls work on deep copies.
        JsonNode volumeNode = skeletonRoot.get(VOLUMES_FIELD).get(index);
        JsonNode expansion = expandVolumeInChunks(segment, outlineId, organizedSections, frame,
                requiredPoints, volumeNode, notify);
        if (expansion == null) {
            log.warn("Expansion failed for outlineId={} volume={} ({})", outlineId, index, title);
            return null;
        }
        // The merged expansion is saved, including any sections degraded to skeleton-only, so a
        // later run reuses those degraded sections as they are.
        if (scope != null) {
            saveExpansionCheckpoint(scope, documentIds, index, expansion);
        }
        return expansion;
    }

    /**
     * Serializes the merged expansion and stores it under its volume index. A serialization
     * failure is only logged, so the volume's result is still returned, just not checkpointed.
     */
    private void saveExpansionCheckpoint(
            CheckpointScope scope, List<Integer> documentIds, int index, JsonNode expansion) {
        Integer outlineId = scope == null ? null : scope.outlineId();
        try {
            checkpointStore.saveExpandedVolume(
                    scope, documentIds, index, objectMapper.writeValueAsString(expansion));
        } catch (JsonProcessingException e) {
            log.warn("Failed to serialize merged expansion for checkpointing outlineId={} volume={}: {}",
                    outlineId, index, e.getMessage());
        }
    }

    /**
     * Expand one volume by dispatching its direct-child sections in fixed-size chunks.
     *
     * <p>Each chunk of up to {@code expansionSectionsPerChunk} sections is dispatched as its
     * own expansion call and the resulting children arrays are concatenated in chunk order.
     *
     * <p>A chunk that fails after its retry is split in half and each half expanded recursively;
     * a single section that still fails is kept skeleton-only with empty subsections. A
     * non-retryable chunk failure aborts the volume and returns null.
     */
    private JsonNode expandVolumeInChunks(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            Map<String, String> organizedSections,
            DocumentFrame frame,
            List<RequiredPoint> requiredPoints,
            JsonNode volumeNode,
            BiConsumer<ProposalOutlineEventType, String> notify) {

        // A volume without a non-empty children array cannot be chunked, so returning null reports
        // it as failed.
        JsonNode children = volumeNode.get(CHILDREN_FIELD);
        if (children == null || !children.isArray() || children.isEmpty()) {
            return null;
        }

        // For example, 7 sections at the default of 3 per chunk give chunks of 3, 3 and 1. They
        // are expanded one after another on this worker thread.
        List<List<JsonNode>> chunks = chunkSections(children, expansionSectionsPerChunk);
        List<JsonNode> chunkResults = new ArrayList<>();
        try {
            // Chunks run one at a time so the results stay in section order; parallelism exists
            // only across volumes.
            for (List<JsonNode> chunkSectionGroup : chunks) {
                chunkResults.add(expandChunkWithAdaptiveSplit(
                        segment, outlineId, organizedSections, frame, requiredPoints, volumeNode,
                        chunkSectionGroup, notify));
            }
        } catch (NonRetryableChunkFailure e) {
            return null;
        }

        // Every entry is non-null because the adaptive split either succeeds or degrades and never
        // returns null.
        return mergeChunkResults(chunkResults);
    }

    /**
     * Expand a chunk of sections, splitting and retrying adaptively on a retryable failure.
     *
     * <p>A chunk that fails (after its single retry, or with unusable output) is split in half
     * and each half expanded as a smaller chunk. A single-section chunk that still fails
     * degrades that section to skeleton-only (no subsections) and the degrade is counted.
     * A non-retryable failure is thrown from {@link #expandChunk} and propagates to abort
     * chunking for the remaining chunks of this volume.
     */
    private JsonNode expandChunkWithAdaptiveSplit(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            Map<String, String> organizedSections,
            DocumentFrame frame,
            List<RequiredPoint> requiredPoints,
            JsonNode volumeNode,
            List<JsonNode> chunkSectionGroup,
            BiConsumer<ProposalOutlineEventType, String> notify) {

        // Returns null only when a retryable failure has exhausted its retry or the output is
        // unusable. Non-retryable failures throw instead.
        JsonNode result = expandChunk(segment, outlineId, organizedSections, frame, requiredPoints,
                volumeNode, chunkSectionGroup, notify);
        if (result != null) {
            return result;
        }
        // A single section cannot be split further, so it is kept without subsections and counted
        // as a degraded volume. An empty group never reaches here, because chunkSections and the
        // halving below always produce at least one section.
        if (chunkSectionGroup.size() <= 1) {
            log.warn("Degrading section '{}' to skeleton-only after exhausted chunk retries",
                    safeSectionTitle(chunkSectionGroup.get(0)));
            outlineMetrics.recordDegrade(OutlineMetrics.Degrade.DEGRADED_VOLUME);
            runRecorder.recordDegrade(segment, OutlineMetrics.Degrade.DEGRADED_VOLUME);
            return degradeToSkeletonOnly(chunkSectionGroup);
        }
        // For example, a 3-section chunk splits at mid 1 into halves of 1 and 2 sections. If the
        // 2-section half also fails, it splits into two single sections. Each failed level costs
        // up to two more model calls.
        int mid = chunkSectionGroup.size() / 2;
        JsonNode leftResult = expandChunkWithAdaptiveSplit(
                segment, outlineId, organizedSections, frame, requiredPoints, volumeNode,
                chunkSectionGroup.subList(0, mid), notify);
        JsonNode rightResult = expandChunkWithAdaptiveSplit(
                segment, outlineId, organizedSections, frame, requiredPoints, volumeNode,
                chunkSectionGroup.subList(mid, chunkSectionGroup.size()), notify);
        // The halves are merged back in order, so the section sequence matches the original chunk.
        return mergeChunkResults(List.of(leftResult, rightResult));
    }

    /**
     * Falls back to a placeholder when the title is missing or blank, so the degrade log line
     * always names something.
     */
    private String safeSectionTitle(JsonNode section) {
        JsonNode title = section.get(TITLE_FIELD);
        return title != null && !title.asText().isBlank() ? title.asText() : "(untitled section)";
    }

    /**
     * Run a single chunk expansion call with one retry.
     *
     * @return the chunk result when the model returned a usable {@code children} array,
     * {@code null} on a retryable exhausted failure or malformed output
     * @throws NonRetryableChunkFailure when the failure is non-retryable
     */
    private JsonNode expandChunk(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            Map<String, String> organizedSections,
            DocumentFrame frame,
            List<RequiredPoint> requiredPoints,
            JsonNode volumeNode,
            List<JsonNode> chunkSectionGroup,
            BiConsumer<ProposalOutlineEventType, String> notify) {

        // Section nodes are added by reference. They are only serialized into the prompt, never
        // changed.
        ArrayNode chunkChildren = objectMapper.createArrayNode();
        chunkSectionGroup.forEach(chunkChildren::add);

        // The deep copy with its children replaced by just this chunk's sections leaves the shared
        // skeleton node untouched for other chunks and threads.
        ObjectNode chunkVolumeNode = (ObjectNode) volumeNode.deepCopy();
        chunkVolumeNode.set(CHILDREN_FIELD, chunkChildren);

        // Required points are narrowed to those the chunk's sections claim to cover, and the
        // organized sections are compacted to the expansion budget.
        HierarchicalOutlinePrompts.BuiltPrompt built = HierarchicalOutlinePrompts.buildExpansionPrompt(
                chunkVolumeNode.toString(), frame, pointsForSections(chunkSectionGroup, requiredPoints),
                organizedSections, expansionBudgetChars);
        // Recorded before the call, so prompt reach is logged even if the call later fails.
        recordExpansionPromptReach(segment, outlineId, organizedSections, built.droppedSectionLabels());

        ChunkCallOutcome outcome = callWithSingleRetry(segment, outlineId, built.prompt(), notify);
        // Thrown rather than returned so that it escapes the recursive splitting and aborts the
        // whole volume.
        if (outcome.nonRetryableFailure()) {
            throw new NonRetryableChunkFailure();
        }
        JsonNode expansion = outcome.json() == null ? null
                : OutlineAssembler.parseOrNull(objectMapper, outcome.json());
        // Output is usable only if it parses and has a children array. The risks array is optional
        // and simply adds nothing to the merge when absent.
        if (expansion != null && expansion.get(CHILDREN_FIELD) != null
                && expansion.get(CHILDREN_FIELD).isArray()) {
            return expansion;
        }
        return null;
    }

    /**
     * Record which organized sections an expansion prompt actually carried. Sections dropped
     * by budget compaction are excluded via their labels.
     */
    private void recordExpansionPromptReach(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            Map<String, String> organizedSections,
            List<String> droppedSectionLabels) {
        // Nothing is recorded without an outline id or without sections to compare against.
        if (outlineId == null || organizedSections == null || organizedSections.isEmpty()) {
            return;
        }
        // For example, sections A, B and C with B dropped give a reached set of A and C.
        Set<String> reached = new LinkedHashSet<>(organizedSections.keySet());
        reached.removeAll(droppedSectionLabels);
        // Suppose labels were dropped but none matched a key, for example X dropped against A, B
        // and C. All three sections stay in reached and a mismatch warning is logged, yet the full
        // set is still recorded.
        if (!droppedSectionLabels.isEmpty() && reached.size() == organizedSections.size()) {
            // Sections were dropped but none of the dropped labels matched a section key.
            log.warn("outline_source_reach_label_mismatch outlineId={} dropped={} matchedNone=true",
                    outlineId, droppedSectionLabels.size());
        }
        runRecorder.recordPromptedSections(segment,
                OutlineRunRecorder.PromptPhase.EXPANSION, reached);
    }

    /** Return a copy of the chunk where every section has an empty subsections array. */
    private JsonNode degradeToSkeletonOnly(List<JsonNode> chunkSectionGroup) {
        // Deep copies keep the skeleton sections unchanged, and putArray replaces any existing
        // subsections with an empty array. The empty risks array gives the result the same shape
        // as a model response for merging.
        ArrayNode degradedChildren = objectMapper.createArrayNode();
        chunkSectionGroup.forEach(section -> {
            ObjectNode copy = (ObjectNode) section.deepCopy();
            copy.putArray(SUBSECTIONS_FIELD);
            degradedChildren.add(copy);
        });
        ObjectNode result = objectMapper.createObjectNode();
        result.set(CHILDREN_FIELD, degradedChildren);
        result.putArray(RISKS_FIELD);
        return result;
    }

    /** Concatenate the chunks' children and risks arrays in chunk order. */
    private JsonNode mergeChunkResults(List<JsonNode> chunkResults) {
        // Entries without a children or risks array add nothing, so merging never fails on a
        // partial result. Even a single result produces a new node with both arrays present.
        ArrayNode mergedChildren = objectMapper.createArrayNode();
        ArrayNode mergedRisks = objectMapper.createArrayNode();
        for (JsonNode chunkResult : chunkResults) {
            JsonNode children = chunkResult.get(CHILDREN_FIELD);
            if (children != null && children.isArray()) {
                mergedChildren.addAll((ArrayNode) children);
            }
            JsonNode risks = chunkResult.get(RISKS_FIELD);
            if (risks != null && risks.isArray()) {
                mergedRisks.addAll((ArrayNode) risks);
            }
        }
        ObjectNode merged = objectMapper.createObjectNode();
        merged.set(CHILDREN_FIELD, mergedChildren);
        merged.set(RISKS_FIELD, mergedRisks);
        return merged;
    }

    private List<RequiredPoint> pointsForSections(
            List<JsonNode> sections, List<RequiredPoint> requiredPoints) {
        // Collects covered point ids, compared as text, across all sections of the chunk.
        Set<String> ids = new HashSet<>();
        sections.forEach(section -> {
            JsonNode covered = section.get(COVERED_POINT_IDS_FIELD);
            if (covered != null && covered.isArray()) {
                covered.forEach(id -> ids.add(id.asText()));
            }
        });
        // When no section lists covered ids, the full required-point list is sent rather than
        // none. A null list becomes an empty one.
        if (ids.isEmpty() || requiredPoints == null) {
            return requiredPoints == null ? List.of() : requiredPoints;
        }
        // For example, sections covering R1 and R3 keep only those two points. Ids that match no
        // point give an empty list.
        return requiredPoints.stream().filter(p -> ids.contains(p.id())).toList();
    }

    private ProposalOutlineGenerationService.ValidatedOutlineResult assembleAndValidate(
            SkeletonOutcome skeleton,
            Map<Integer, JsonNode> expansions,
            List<String> failedVolumeLabels,
            List<RequiredPoint> requiredPoints,
            StructureProposal confirmedStructure,
            LlmCallAttribution attribution) {
        try {
            // Only successful expansions are passed in; failed volumes are reported through
            // failedVolumeLabels instead.
            String finalJson = OutlineAssembler.assemble(
                    objectMapper, skeleton.root(), expansions);
            FlatOutlineStructureDto structure = parserService.parseToFlatStructure(finalJson, attribution);
            // Violations are returned with the result rather than treated as failure. Only an
            // exception here triggers the null fallback.
            List<OutlineContractValidator.Violation> violations = contractValidator.validate(
                    structure, requiredPoints, confirmedStructure);
            return new ProposalOutlineGenerationService.ValidatedOutlineResult(
                    structure, violations, finalJson,
                    skeleton.droppedSectionLabels(), List.copyOf(failedVolumeLabels));
        } catch (RuntimeException | JsonProcessingException e) {
            log.warn("Hierarchical assembly failed, falling back to single-call generation ({}): {}",
                    e.getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }

    private Optional<String> findCheckpointedSkeleton(
            CheckpointScope scope, List<Integer> documentIds) {
        if (scope == null) {
            return Optional.empty();
        }
        // Reads the same checkpoint record that findCheckpointedVolumes reads, but each method
        // does its own lookup.
        return checkpointStore.find(scope, documentIds)
                .map(OutlineGenerationCheckpointStore.Checkpoint::skeletonJson);
    }

    private Map<Integer, String> findCheckpointedVolumes(
            CheckpointScope scope, List<Integer> documentIds) {
        if (scope == null) {
            return Map.of();
        }
        // Keys are volume indices. A checkpoint whose expanded-volume map is null is treated as
        // having none.
        return checkpointStore.find(scope, documentIds)
                .map(OutlineGenerationCheckpointStore.Checkpoint::expandedVolumes)
                .filter(Objects::nonNull)
                .orElse(Map.of());
    }

    private boolean hasVolumes(JsonNode root) {
        // A volumes field that is missing, is not an array, or is empty all count as no volumes.
        return root != null && root.get(VOLUMES_FIELD) != null
                && root.get(VOLUMES_FIELD).isArray()
                && !root.get(VOLUMES_FIELD).isEmpty();
    }

    /** Prompt budget for the skeleton call. */
    private int maxPromptChars() {
        // Fixed at 256000 characters; unlike the expansion budget, it is not read from
        // configuration.
        return 256000;
    }

    /** Thrown when a failure is non-retryable and a smaller chunk would only worsen it. */
    private static final class NonRetryableChunkFailure extends RuntimeException {
    }

    /** Outcome of a chunk call with one retry: a usable response, a retry-exhausted failure (adaptive
     *  splitting in a caller may shrink the chunk and recover), or a non-retryable failure that a
     *  caller must not "recover" from by making the chunk smaller — that would only worsen it. */
    private record ChunkCallOutcome(String json, boolean nonRetryableFailure) {

        /**
         * The json may still be null if the call itself returned null. Callers then treat it like
         * unusable output.
         */
        static ChunkCallOutcome success(String json) {
            return new ChunkCallOutcome(json, false);
        }

        static ChunkCallOutcome nonRetryable() {
            return new ChunkCallOutcome(null, true);
        }

        /**
         * Carries the same null json as other failures but without the non-retryable flag, which
         * lets adaptive splitting try smaller chunks.
         */
        static ChunkCallOutcome retryExhausted() {
            return new ChunkCallOutcome(null, false);
        }
    }

    /** A parsed skeleton, its raw JSON and the section labels dropped from its prompt. */
    private record SkeletonOutcome(
            JsonNode root, String json, List<String> droppedSectionLabels) {
    }

    /**
     * One LLM call with a single retry on a retryable failure; a non-retryable failure
     * is reported without retrying.
     */
    private ChunkCallOutcome callWithSingleRetry(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            String prompt,
            BiConsumer<ProposalOutlineEventType, String> notify) {
        // Makes at most two model calls per invocation. Only LlmGenerationException is caught;
        // other exceptions reach the caller.
        try {
            return ChunkCallOutcome.success(awaitCall(segment, outlineId, prompt, notify));
        } catch (LlmGenerationException first) {
            // A non-retryable first failure returns at once, without the retry notice or the
            // backoff.
            if (!first.isRetryable()) {
                return ChunkCallOutcome.nonRetryable();
            }
            log.warn("Hierarchical outline call failed ({}), retrying once: {}",
                    first.getCategory(), first.getMessage());
            notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE, RETRY_NOTICE);
            // If the thread is interrupted during the backoff, the flag is restored and the retry
            // still runs immediately.
            sleepBeforeRetry();
            try {
                return ChunkCallOutcome.success(awaitCall(segment, outlineId, prompt, notify));
            } catch (LlmGenerationException second) {
                log.warn("Hierarchical outline call failed on retry ({}): {}",
                        second.getCategory(), second.getMessage());
                return ChunkCallOutcome.retryExhausted();
            }
        }
    }

    private String awaitCall(
            OutlineRunRecorder.Segment segment,
            Integer outlineId,
            String prompt,
            BiConsumer<ProposalOutlineEventType, String> notify) {
        // Tokens from every call, skeleton and expansion alike, are attributed to the GENERATE
        // phase of this segment.
        LlmInvocation<String> invocation = llmService.generateProposalOutline(
                prompt, segment.attribution(),
                runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.GENERATE));
        // outlineId is not used here; the awaiter identifies the call only by its fixed
        // description.
        return LlmFutureAwaiter.await(invocation, llmTimeoutSeconds,
                "Hierarchical outline call", outlineHeartbeatScheduler,
                Duration.ofMinutes(heartbeatThresholdMinutes), notify);
    }

    /**
     * Chunks are subList views of one list built from the children array, so that list must not be
     * structurally changed. The chunks are only read and copied.
     */
    private static List<List<JsonNode>> chunkSections(JsonNode children, int chunkSize) {
        List<JsonNode> all = new ArrayList<>();
        children.forEach(all::add);
        List<List<JsonNode>> chunks = new ArrayList<>();
        // A chunk size of zero or less becomes 1, giving one section per chunk instead of a loop
        // that never advances.
        int size = Math.max(1, chunkSize);
        for (int i = 0; i < all.size(); i += size) {
            chunks.add(all.subList(i, Math.min(i + size, all.size())));
        }
        return chunks;
    }

    private void sleepBeforeRetry() {
        if (llmRetryBackoffMs <= 0) {
            return;
        }
        try {
            // Runs on whichever thread made the call, so during expansion the pause holds an
            // executor thread for the whole backoff.
            Thread.sleep(llmRetryBackoffMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
