/*
 * Rates each extracted requirement DIRECT, SUPPORTING or LOW for the outline by asking the LLM in
 * batches. scoreExtractedPoints allocates one result slot per point and hands the array to
 * submitAndAwaitBatches, which cuts the points into fixed-size batches and runs each one on the
 * shared executor. Each worker renders its lines, calls the model with retries, parses the JSON
 * reply and writes relevances into its own index range of that array. The ids sent to the model
 * are global R-numbers, so reply entries map straight back to array slots. Any failure leaves
 * slots null, and token usage goes to the run recorder under the RELEVANCE phase.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.llmconfig.service.LlmProviderPins;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.ProvenancedRequiredPoint;
import com.calvitra.proposaloutline.dto.RequirementRelevance;
import com.calvitra.proposaloutline.frame.DocumentFrame;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.service.VisiLlmResponseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Per-run scoring of extracted requirements by how much they should shape the PROPOSAL outline.
 *
 * <p>The requirement categories describe WHAT KIND of requirement it is, not WHETHER it belongs in the outline; this
 * service asks the LLM to rate each requirement DIRECT, SUPPORTING or LOW. Scoring is advisory: every failure here
 * (disabled toggle, rejected or failed batch, parse failure, missing id) leaves the affected points unscored and the
 * run continues.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RequirementRelevanceScoringService {

    static final double SCORING_TEMPERATURE = 0.1;
    static final int SCORING_MAX_TOKENS = 2000;
    // Requirements scored per LLM call.
    static final int SCORING_BATCH_SIZE = 40;

    /**
     * Ids sent to the model are this prefix plus the point's 1-based position in the full list,
     * not its position within the batch; parsePointIndex reverses this.
     */
    private static final String POINT_ID_PREFIX = "R";

    /** LLM attempts per batch before its points are left unscored. */
    static final int SCORING_ATTEMPTS = 2;

    /** Progress event payload sent when scoring starts. */
    private static final String SCORING_PROGRESS_PAYLOAD =
            "{\"message\":\"Assessing how each requirement should influence the outline\"}";

    /**
     * The reply shape given here is what ScoringLlmResponse and ScoreEntry are parsed from; the id
     * placeholder stands for the R-ids rendered by renderBatch.
     */
    static final String SCORING_SYSTEM_PROMPT = """
            You judge how relevant each extracted requirement is to CREATING A PROPOSAL OUTLINE —
            the section structure a winning response to this document needs. Assign each
            requirement exactly one relevance:
            - DIRECT: an offeror obligation, evaluation/award criterion, required proposal
              component, or structural/submission constraint that should shape the outline or
              appear in it as (part of) a section.
            - SUPPORTING: a genuine requirement, but one that enriches a section's compliance
              notes rather than shaping the structure itself.
            - LOW: unlikely to belong in the outline at all — an obligation on the issuing
              organization, boilerplate, or administrative mechanics with no bearing on what the
              proposal must contain.
            Score EVERY id you are given. Reply with STRICT JSON ONLY, no prose, in exactly this
            shape:
            {"scores":[{"id":"<id>","relevance":"<DIRECT|SUPPORTING|LOW>"}, ...]}
            """;

    /**
     * The first %s is the frame's display label; the second is the block of rendered batch lines.
     */
    static final String SCORING_USER_TEMPLATE = """
            DOCUMENT TYPE: %s

            REQUIREMENTS (id | category | text):
            %s
            """;

    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver providerResolver;
    private final OutlineJsonRecovery jsonRecovery;
    /**
     * A rejected submit on this executor is tolerated by submitAndAwaitBatches rather than failing
     * the run.
     */
    private final ExecutorService llmSubCallExecutor;

    /**
     * Spring injects this field lazily, outside the Lombok constructor, which only covers final
     * fields; if no injection happens, the inline instance remains.
     */
    @Lazy
    @Autowired
    private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    /**
     * Scoring is enabled when the property is absent.
     */
    @Value("${proposal.outline.requirements.relevance-scoring-enabled:true}")
    private boolean scoringEnabled;

    /**
     * Scores every extracted point by how much it should shape the outline, index-aligned with {@code points}.
     * An entry is {@code null} where its point was not scored. Returns an empty list when scoring is disabled or
     * there is nothing to score.
     *
     * <p>Batches score concurrently on the shared {@code llmSubCallExecutor}; each batch fails independently.
     */
    public List<RequirementRelevance> scoreExtractedPoints(Integer outlineId,
                                                           OutlineRunRecorder.Segment segment,
                                                           List<ProvenancedRequiredPoint> points,
                                                           DocumentFrame frame,
                                                           SystemAiSettingsResolvedDto aiSettings,
                                                           BiConsumer<ProposalOutlineEventType, String> notify) {
        // Missing AI settings disable scoring just as the toggle does, and notify is not called in
        // any of these cases.
        if (!scoringEnabled || points == null || points.isEmpty() || aiSettings == null) {
            return List.of();
        }
        // notify must be non-null from here on; the progress event is sent before any batch is
        // submitted.
        notify.accept(ProposalOutlineEventType.DOCUMENT_PROGRESS, SCORING_PROGRESS_PAYLOAD);

        // Workers write disjoint index ranges of this array, and Future.get in awaitScoredCount
        // makes the writes of completed batches visible to this thread.
        RequirementRelevance[] relevanceByIndex = new RequirementRelevance[points.size()];
        int scored = submitAndAwaitBatches(outlineId, segment, points, frame, aiSettings, relevanceByIndex);

        log.info("Relevance scoring complete: {} of {} requirements scored", scored, points.size());
        // A fixed-size list backed by a copy of the array, so its size always equals points.size(),
        // unscored slots stay null, and batches still running after an interrupt cannot change it.
        return Arrays.asList(relevanceByIndex.clone());
    }

    /**
     * Submits every batch to the shared executor (propagating the provider pin onto each worker) and sums the scored
     * counts. A rejected {@code submit} STOPS dispatching but still counts the batches already submitted — the points
     * the remaining batches would have covered simply stay unscored.
     */
    private int submitAndAwaitBatches(Integer outlineId, OutlineRunRecorder.Segment segment,
                                      List<ProvenancedRequiredPoint> points, DocumentFrame frame,
                                      SystemAiSettingsResolvedDto aiSettings,
                                      RequirementRelevance[] relevanceByIndex) {
        List<Future<Integer>> futures = new ArrayList<>();
        try {
            // Example: 95 points give the batches [0,40), [40,80) and [80,95).
            for (int batchStart = 0; batchStart < points.size(); batchStart += SCORING_BATCH_SIZE) {
                final int start = batchStart;
                final int end = Math.min(batchStart + SCORING_BATCH_SIZE, points.size());
                // The lambda captures the final copies start and end because batchStart changes on
                // each iteration.
                futures.add(llmSubCallExecutor.submit(LlmProviderPins.propagating(
                        () -> scoreBatchWithRetry(outlineId, segment, points, start, end,
                                frame, aiSettings, relevanceByIndex))));
            }
        } catch (RejectedExecutionException e) {
            // futures.size() is the number already submitted; the loop stops at the first
            // rejection, and the futures collected so far are still awaited.
            log.warn("Relevance scoring could not dispatch all batches ({} of {} submitted): {}",
                    futures.size(), batchCount(points.size()), e.getMessage());
        }
        return awaitScoredCount(futures);
    }

    private int batchCount(int pointCount) {
        // Ceiling division: 95 points give (95 + 39) / 40 = 3.
        return (pointCount + SCORING_BATCH_SIZE - 1) / SCORING_BATCH_SIZE;
    }

    /**
     * Collects each batch's scored count, stopping (and cancelling the remaining batches) if the calling thread is
     * interrupted. A batch that failed contributes nothing to the count.
     */
    private int awaitScoredCount(List<Future<Integer>> futures) {
        int scored = 0;
        for (int b = 0; b < futures.size(); b++) {
            try {
                scored += futures.get(b).get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and cancels from the current batch onward, including
                // the one being waited on; batches already counted keep their slots.
                Thread.currentThread().interrupt();
                for (int remaining = b; remaining < futures.size(); remaining++) {
                    futures.get(remaining).cancel(true);
                }
                log.warn("Relevance scoring interrupted after {} of {} batch(es)", b, futures.size());
                return scored;
            } catch (ExecutionException e) {
                // The batch's points stay unscored.
                log.warn("Relevance scoring batch {} of {} was abandoned: {}", b + 1, futures.size(), e.getMessage());
            }
        }
        return scored;
    }

    private int scoreBatchWithRetry(Integer outlineId, OutlineRunRecorder.Segment segment,
                                    List<ProvenancedRequiredPoint> points, int batchStart, int batchEnd,
                                    DocumentFrame frame, SystemAiSettingsResolvedDto aiSettings,
                                    RequirementRelevance[] relevanceByIndex) {
        // The same message is reused for every attempt.
        String userMessage = SCORING_USER_TEMPLATE.formatted(frame.displayLabel(),
                renderBatch(points, batchStart, batchEnd));

        for (int attempt = 1; attempt <= SCORING_ATTEMPTS && !Thread.currentThread().isInterrupted(); attempt++) {
            ScoringLlmResponse parsed = callScoringLlm(segment, outlineId, userMessage, aiSettings,
                    batchStart, batchEnd, attempt);
            // Only a null reply or an empty scores list triggers another attempt; a reply whose
            // entries are all ignored by applyScores still ends the loop, with 0 applied.
            if (parsed != null && parsed.scores() != null && !parsed.scores().isEmpty()) {
                return applyScores(parsed.scores(), batchStart, batchEnd, relevanceByIndex);
            }
        }
        // Both attempts unusable: this batch's points stay unscored.
        log.warn("Relevance scoring batch (points {}-{}) failed both attempts — those points stay unscored",
                batchStart + 1, batchEnd);
        return 0;
    }

    private ScoringLlmResponse callScoringLlm(OutlineRunRecorder.Segment segment, Integer outlineId,
                                              String userMessage, SystemAiSettingsResolvedDto aiSettings,
                                              int batchStart, int batchEnd, int attempt) {
        try {
            // A new client is built for every attempt, with tokens attributed to the segment under
            // the RELEVANCE phase.
            ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings, segment.attribution(),
                    runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.RELEVANCE));
            String raw = chatClient.prompt()
                    .system(SCORING_SYSTEM_PROMPT)
                    .user(userMessage)
                    .options(providerResolver.chatOptionsFor(aiSettings, SCORING_TEMPERATURE, SCORING_MAX_TOKENS))
                    .call()
                    .content();
            return jsonRecovery.parse(raw, ScoringLlmResponse.class,
                    "outline-relevance-scoring", segment.attribution());
        } catch (Exception e) {
            // Any exception from building the client, the call or the parse becomes null, so the
            // caller counts a failed attempt instead of losing the whole batch.
            log.warn("Relevance scoring call failed for points {}-{} (attempt {} of {}): {}",
                    batchStart + 1, batchEnd, attempt, SCORING_ATTEMPTS, e.getMessage());
            return null;
        }
    }

    private String renderBatch(List<ProvenancedRequiredPoint> points, int batchStart, int batchEnd) {
        StringBuilder block = new StringBuilder();
        for (int i = batchStart; i < batchEnd; i++) {
            ProvenancedRequiredPoint point = points.get(i);
            // Example: the 41st point renders as "R41 | category | text"; a null category or text
            // renders as empty.
            block.append(POINT_ID_PREFIX).append(i + 1)
                    .append(" | ").append(StringUtils.defaultString(point.category()))
                    .append(" | ").append(StringUtils.defaultString(point.text()))
                    .append('\n');
        }
        return block.toString();
    }

    /**
     * Applies one batch's score entries onto the per-point array, accepting only ids of the form {@code R<n>} within
     * this batch's range with a recognised relevance. Other entries are ignored and logged.
     */
    private int applyScores(List<ScoreEntry> scores, int batchStart, int batchEnd,
                            RequirementRelevance[] relevanceByIndex) {
        int applied = 0;
        List<String> ignored = new ArrayList<>();
        for (ScoreEntry entry : scores) {
            // A null entry yields a null index and relevance and is logged as <null>.
            Integer index = parsePointIndex(entry == null ? null : entry.id());
            RequirementRelevance relevance = entry == null ? null : RequirementRelevance.fromString(entry.relevance());
            // The range check keeps a batch from writing another batch's slots, so R81 returned to
            // the [40,80) batch is ignored. A repeated id is applied again, and the last value
            // wins.
            if (index == null || index < batchStart || index >= batchEnd || relevance == null) {
                ignored.add(entry == null ? "<null>" : entry.id() + "=" + entry.relevance());
                continue;
            }
            relevanceByIndex[index] = relevance;
            applied++;
        }
        if (!ignored.isEmpty()) {
            log.warn("Relevance scoring ignored {} unusable score entrie(s) for points {}-{}: {}",
                    ignored.size(), batchStart + 1, batchEnd, ignored);
        }
        return applied;
    }

    private Integer parsePointIndex(String id) {
        if (id == null || !id.startsWith(POINT_ID_PREFIX)) {
            return null;
        }
        try {
            // Strips the prefix case-sensitively, trims the rest and shifts to 0-based: "R41"
            // gives 40, while "R0" gives -1 and then fails the range check. A non-numeric rest
            // gives null.
            return Integer.parseInt(id.substring(POINT_ID_PREFIX.length()).trim()) - 1;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parsed from the JSON reply shape given in the system prompt.
     */
    record ScoringLlmResponse(List<ScoreEntry> scores) {
    }

    record ScoreEntry(String id, String relevance) {
    }
}
