/*
 * Turns a list of stored documents into one OrganizedDocument of named content sections and
 * deduplicated required points, using a map-reduce over LLM calls. organize walks the documents in
 * order. For each document it reads text batches, submitBatches fans them out to the sub-call
 * executor as mapBatch tasks, and awaitAndReduceBatches collects the futures in submission order.
 * It folds each parsed partial into shared section and point accumulators and emits progress
 * events as it goes. The merge accumulators are only touched on the calling thread; executor tasks
 * just return a BatchAttempt. Once every document is done, the failure tally is checked against a
 * ratio threshold, sections are frozen to strings and points are renumbered.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.llmconfig.service.LlmProviderPins;
import com.calvitra.proposaloutline.dto.OrganizedDocument;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.frame.DocumentFrame;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.service.VisiLlmResponseHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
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
 * Organizes the solicitation documents into a dynamic set of content sections plus a
 * structured list of required response points.
 *
 * <p>Map-reduce: every document is split into contiguous batches, each batch is
 * organized by the LLM with the {@link DocumentFrame} as guidance (the batch calls run
 * on the sub-call executor), and the partials are then reduced into one
 * {@link OrganizedDocument}. Required points are renumbered as {@code rpN} ids.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DynamicDocumentOrganizerService {

    /**
     * Passed to providerResolver.chatOptionsFor on every batch call, for the retry attempt as well
     * as the first.
     */
    static final double ORGANIZER_TEMPERATURE = 0.2;
    static final int ORGANIZER_MAX_TOKENS = 8000;

    /**
     * Progress band for the organize phase, mapped from an overall
     * "documents done + current batch" fraction.
     */
    static final int ORGANIZE_PROGRESS_START = 25;
    /**
     * Example: with 2 documents, docsDone 1 and batch 3 of 4, overall is (1 + 0.75) / 2 = 0.875,
     * so progress is 25 + round(25 * 0.875) = 25 + 22 = 47.
     */
    static final int ORGANIZE_PROGRESS_END = 50;

    /** Characters of a raw (unparseable) LLM response logged from its start and from its end. */
    private static final int LOG_EXCERPT_CHARS = 300;

    /**
     * Minimum batch count before the failed-batch ratio threshold is applied. Below this
     * the ratio check is skipped.
     */
    static final int MIN_BATCHES_FOR_THRESHOLD_CHECK = 4;

    /**
     * Cap on the aggregated text kept for any ONE section. Without it a label that
     * recurs on every batch could grow its {@code StringBuilder} without bound; content
     * past the cap is dropped and counted by the {@link SectionCapTracker}.
     */
    static final int MAX_CHARS_PER_SECTION = 96_000;

    /**
     * Only renumber uses this prefix; whatever ids the model returned are discarded there.
     */
    private static final String REQUIRED_POINT_ID_PREFIX = "rp";
    // Category used when the model names none.
    private static final String DEFAULT_CATEGORY = "general";

    /**
     * Relevance criteria that decide which extracted obligations qualify as a
     * required response point. The same text is part of {@link #ORGANIZER_SYSTEM_PROMPT}.
     */
    static final String REQUIRED_POINT_RELEVANCE_RULES = """
            WHAT QUALIFIES AS A REQUIRED RESPONSE POINT (relevance filter):
            Extract a point ONLY when it changes what the responding proposal must contain or
            comply with:
            - obligations placed on the offeror/contractor/applicant (e.g. "the contractor
              shall ...", "proposals must include ...")
            - evaluation or award criteria the response will be scored against
            - required proposal components, mandatory structure, and submission instructions
            - constraints that shape the response: page limits, formats, deadlines, eligibility
              conditions
            Do NOT extract as required points:
            - obligations on the issuing organization/government (things THEY will do)
            - background, definitions, or legal/regulatory boilerplate that does not change what
              the proposal must contain
            - contract-administration mechanics with no bearing on proposal content (e.g.
              invoicing, payment processing) \u2014 keep such material in a content section instead
            Each point must be ATOMIC (one obligation per point \u2014 split compound clauses) and
            SELF-CONTAINED (understandable without the surrounding text). The restated text must
            keep the original modal force (shall/must/should/may) and any measurable specifics
            (quantities, dates, page or format limits).
            """;

    /**
     * Per-batch organizer system prompt, including the JSON response shape that
     * {@link OrganizerLlmResponse} is parsed from.
     */
    static final String ORGANIZER_SYSTEM_PROMPT = """
            You organize a solicitation document for proposal-outline generation. You are given ONE
            BATCH (a contiguous portion) of a larger document \u2014 MORE BATCHES of this same document
            follow, so extract ONLY what is present in THIS batch and do not try to cover the whole
            document. Using the FRAME guidance for this document type, (a) group THIS batch's content
            into a small set of named content sections, and (b) extract the structured list of
            REQUIRED RESPONSE POINTS present in this batch: the things the proposal MUST address to be
            responsive (mandatory requirements, evaluation / award criteria, required components,
            submission instructions).

            WHAT QUALIFIES AS A REQUIRED RESPONSE POINT (relevance filter):
            Extract a point ONLY when it changes what the responding proposal must contain or
            comply with:
            - obligations placed on the offeror/contractor/applicant (e.g. "the contractor
              shall ...", "proposals must include ...")
            - evaluation or award criteria the response will be scored against
            - required proposal components, mandatory structure, and submission instructions
            - constraints that shape the response: page limits, formats, deadlines, eligibility
              conditions
            Do NOT extract as required points:
            - obligations on the issuing organization/government (things THEY will do)
            - background, definitions, or legal/regulatory boilerplate that does not change what
              the proposal must contain
            - contract-administration mechanics with no bearing on proposal content (e.g.
              invoicing, payment processing) \u2014 keep such material in a content section instead
            Each point must be ATOMIC (one obligation per point \u2014 split compound clauses) and
            SELF-CONTAINED (understandable without the surrounding text). The restated text must
            keep the original modal force (shall/must/should/may) and any measurable specifics
            (quantities, dates, page or format limits).

            Reply with STRICT JSON ONLY, no prose, in exactly this shape:
            {"sections":{"<Section Name>":"<aggregated content for that section>", ...},
             "requiredPoints":[
               {"id":"rp1","text":"<what must be addressed>","origin":"<source ref e.g. \u00a7L.2>",
                "category":"<open label e.g. technical|management|compliance|pricing|eligibility>"}, ...]}
            Use consistent Section Names so content from different batches can be merged. Local ids
            (rp1, rp2, ...) are fine \u2014 they will be renumbered globally. Keep origins traceable.
            If this batch contains no organizable content, reply {"sections":{},"requiredPoints":[]}.
            """;

    /**
     * The four placeholders are filled in order by the frame's type, howToRead and
     * whereRequiredPointsLive values and then the batch text, in mapBatchAttempt.
     */
    static final String ORGANIZER_USER_TEMPLATE = """
            DOCUMENT TYPE: %s
            HOW TO READ THIS TYPE: %s
            WHERE THE REQUIRED POINTS LIVE: %s

            DOCUMENT BATCH (a portion of the document; more batches follow):
            %s
            """;

    /**
     * Builds the attributed ChatClient used for each batch attempt.
     */
    private final VisiLlmResponseHelper llmResponseHelper;
    /**
     * Supplies the chat options (temperature and max tokens) for each batch call.
     */
    private final ConfiguredLlmProviderResolver providerResolver;
    /**
     * Source of each document's display name and of its text batches.
     */
    private final ProposalDocumentStreamingService streamingService;
    private final ObjectMapper objectMapper;
    /**
     * Runs the map tasks; the organize thread only submits to it and then blocks on the returned
     * futures.
     */
    private final ExecutorService llmSubCallExecutor;
    // Shared JSON repair-and-parse used for every organizer map-batch LLM response.
    private final OutlineJsonRecovery jsonRecovery;

    /**
     * Phase/attempt recorder, field-injected lazily rather than through the
     * constructor; the inline default is replaced on injection.
     */
    @Lazy
    @Autowired
    private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    // Max acceptable fraction of failed batches before the run aborts (default 0.25).
    @Value("${proposal.outline.organizer.max-failed-batch-ratio:0.25}")
    private double maxFailedBatchRatio;

    /**
     * Runs the whole organize phase synchronously on the calling thread and returns the merged
     * result together with the total and failed batch counts. documentIds and notify must be
     * non-null because their methods are called unconditionally. The method can throw through
     * failIfLossExceedsThreshold, and it can throw through notify, since emitDocumentProgress only
     * catches serialization failures.
     */
    public OrganizedDocument organize(OutlineRunRecorder.Segment segment,
                                      List<Integer> documentIds,
                                      DocumentFrame frame,
                                      SystemAiSettingsResolvedDto aiSettings,
                                      BiConsumer<ProposalOutlineEventType, String> notify) {
        // With no AI settings nothing is read, no event is emitted and no batch counts are
        // reported.
        if (aiSettings == null) {
            return OrganizedDocument.empty();
        }

        String systemPrompt = DynamicDocumentOrganizerService.ORGANIZER_SYSTEM_PROMPT;

        // LinkedHashMap keeps sections in first-seen order across all documents and batches, and
        // finalizeSections carries that order into the result.
        Map<String, StringBuilder> mergedSections = new LinkedHashMap<>();
        List<RequiredPoint> mergedPoints = new ArrayList<>();
        // One tracker spans the whole run, so the capped-section count reported in the result
        // covers every document.
        SectionCapTracker capTracker = new SectionCapTracker(DynamicDocumentOrganizerService.MAX_CHARS_PER_SECTION);

        // Two-phase fan-out keeps a deterministic merge order (document order, batch order)
        // while the LLM sub-calls themselves run on the executor. Per document: submit all
        // batch tasks, then collect the futures in submission order and merge them before
        // moving on to the next document. If the thread is interrupted, the remaining
        // documents are skipped.
        int docTotal = documentIds.size();
        // Counts only documents whose loop body completed; it is the whole-document part of every
        // progress value.
        int docsDone = 0;
        int totalBatches = 0;
        // Run-level tally; each document's own tally from awaitAndReduceBatches is added into it.
        BatchFailureTally failures = new BatchFailureTally();
        for (int i = 0; i < documentIds.size(); i++) {
            // awaitAndReduceBatches restores the interrupt flag before it returns, so an interrupt
            // during one document is seen here and the remaining documents are skipped. The
            // threshold check below still runs on the counts gathered so far.
            if (Thread.currentThread().isInterrupted()) {
                log.warn("Organizer interrupted; skipping remaining {} of {} document(s)",
                        documentIds.size() - i, documentIds.size());
                break;
            }
            // Each document is read on its own, so no batch ever mixes text from two documents.
            Integer documentId = documentIds.get(i);
            int documentIndex = i + 1;
            String documentName = streamingService.getDocumentDisplayName(documentId);
            // The second argument is the same for every document; batch order here decides both
            // the submission order and the merge order.
            List<String> batches = streamingService.readDocumentTextBatches(
                    List.of(documentId), 14000);

            // Tell the UI this document has started even before its first batch lands.
            emitDocumentProgress(notify, documentId, documentName, documentIndex, docTotal,
                    "started", 0, 0, mergedPoints.size(), List.of(),
                    interpProgress(docsDone, 0, 0, docTotal), "Analyzing " + documentName);

            // Batches are counted before they run, so batches that are later lost to failure or
            // interruption still count in the ratio denominator.
            totalBatches += batches.size();
            // Returns as soon as all tasks are queued, before any of them completes.
            List<Future<BatchAttempt>> batchFutures = submitBatches(
                    segment, batches, documentId, frame, aiSettings, systemPrompt);
            DocumentInProgress document = new DocumentInProgress(
                    documentId, documentName, documentIndex, docTotal, docsDone);
            // Blocks until every future for this document is resolved, or until an interrupt.
            failures.addAll(awaitAndReduceBatches(batchFutures, document, mergedSections,
                    mergedPoints, capTracker, notify));
            // Incremented only after the reduce, so the "done" event lands on a document boundary.
            // Example: with 4 documents, the first "done" reports 25 + round(25 * 0.25) = 31.
            docsDone++;
            emitDocumentProgress(notify, documentId, documentName, documentIndex, docTotal,
                    "done", batches.size(), batches.size(), mergedPoints.size(), List.of(),
                    interpProgress(docsDone, 0, 0, docTotal), documentName + " complete");
        }

        // If this throws, the summary log and the result below are skipped entirely.
        failIfLossExceedsThreshold(totalBatches, failures);
        int failedBatches = failures.total();

        log.info("Dynamic organize complete: totalBatches={}, failedBatches={} ({}), "
                        + "cappedSections={}, droppedChars={}",
                totalBatches, failedBatches, failures,
                capTracker.cappedSectionCount(), capTracker.droppedChars());

        // Reached both when zero batches were produced and when every batch failed below the
        // threshold. For example, 3 batches that all fail is below the minimum of 4, so no
        // exception is thrown.
        if (mergedSections.isEmpty() && mergedPoints.isEmpty()) {
            logEmptyResultCause(documentIds, totalBatches, failedBatches);
            // Nothing was organized; the batch counts are still carried so callers can
            // tell a lost run from an empty one.
            return new OrganizedDocument(Map.of(), List.of(), totalBatches, failedBatches, 0);
        }
        // failedBatches = batches whose call or parse failed; cappedSectionCount = number of
        // times the per-section cap dropped source text.
        return new OrganizedDocument(finalizeSections(mergedSections),
                renumber(mergedPoints), totalBatches, failedBatches,
                capTracker.cappedSectionCount());
    }

    /**
     * Abort the run if too many batches were lost. Requires at least
     * {@link #MIN_BATCHES_FOR_THRESHOLD_CHECK} batches so the ratio check is
     * meaningful.
     */
    private void failIfLossExceedsThreshold(int totalBatches, BatchFailureTally failures) {
        // failedBatches includes interrupted batches, which awaitAndReduceBatches adds to the
        // tally when it cancels them.
        int failedBatches = failures.total();
        // Runs with fewer than 4 batches, or with no failures, always pass, however many of those
        // batches were lost.
        if (totalBatches < MIN_BATCHES_FOR_THRESHOLD_CHECK || failedBatches == 0) {
            return;
        }
        double failedRatio = (double) failedBatches / totalBatches;
        // The comparison is strict. With 8 batches, 2 failures give 0.25 and pass at the default
        // ratio, while 3 failures give 0.375 and abort.
        if (failedRatio > maxFailedBatchRatio) {
            log.warn("Dynamic organize failed: {} of {} document segments could not be "
                            + "analyzed ({})", failedBatches, totalBatches, failures);
            // The exception is built by the tally from its own per-reason counts plus the total.
            throw failures.lossException(totalBatches);
        }
    }

    /**
     * Log WHY an organize produced no content: either no batches were produced at all,
     * or every batch failed to call or parse.
     */
    private void logEmptyResultCause(List<Integer> documentIds, int totalBatches,
                                     int failedBatches) {
        // Zero batches happens when documentIds is empty or when every document read returned no
        // batches.
        if (totalBatches == 0) {
            log.warn("Dynamic organize produced no content: zero batches were produced for "
                            + "documentIds={} (readDocumentTextBatches returned nothing \u2014 check for a "
                            + "near-empty document or a transient DB read failure)", documentIds);
        } else {
            log.warn("Dynamic organize produced no content: {} of {} batches failed to "
                    + "call/parse for documentIds={} (see prior WARN log lines for per-batch "
                    + "raw-response evidence)", failedBatches, totalBatches, documentIds);
        }
    }

    /**
     * Emit one {@code DOCUMENT_PROGRESS} event describing where the organize fan-out
     * is: the current document, its status, the accumulated {@code requirementsFound},
     * and, when present, the batch position and the {@code newRequirements} just added.
     */
    private void emitDocumentProgress(BiConsumer<ProposalOutlineEventType, String> notify,
                                      Integer documentId,
                                      String documentName,
                                      int documentIndex,
                                      int documentTotal,
                                      String status,
                                      int batchCurrent,
                                      int batchTotal,
                                      int requirementsFound,
                                      List<String> newRequirements,
                                      int progress,
                                      String message) {
        // LinkedHashMap fixes the JSON key order of the payload.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("message", message);
        payload.put("documentId", documentId);
        payload.put("documentName", documentName);
        payload.put("documentIndex", documentIndex);
        payload.put("documentTotal", documentTotal);
        payload.put("documentStatus", status);
        payload.put("requirementsFound", requirementsFound);
        payload.put("progress", progress);
        // The batch fields are omitted when batchTotal is 0, which covers every "started" event
        // and the "done" event of a document that produced no batches.
        if (batchTotal > 0) {
            payload.put("batchCurrent", batchCurrent);
            payload.put("batchTotal", batchTotal);
        }
        // Only set on "processing" events, where the list holds texts accepted after deduplication
        // for that batch.
        if (!newRequirements.isEmpty()) {
            payload.put("newRequirements", newRequirements);
        }
        // A serialization failure is logged and that one event is lost, while organizing
        // continues. Exceptions thrown by notify itself are not caught here.
        try {
            notify.accept(ProposalOutlineEventType.DOCUMENT_PROGRESS,
                    objectMapper.writeValueAsString(payload));
        } catch (JsonProcessingException e) {
            log.warn("Failed to serialize document progress payload: {}", e.getMessage());
        }
    }

    /**
     * Map "done docs + current batch index / batch total" to a progress value within
     * the organize band, clamped to the band.
     */
    private int interpProgress(int docsDone, int batchCurrent, int batchTotal, int docTotal) {
        // Guards the division below; with no documents, progress sits at the start of the band.
        if (docTotal <= 0) {
            return ORGANIZE_PROGRESS_START;
        }
        // A zero batchTotal counts as no progress inside the current document, which is how the
        // "started" and "done" events are computed.
        double frac = batchTotal > 0 ? (double) batchCurrent / batchTotal : 0.0;
        double overall = (docsDone + frac) / docTotal;
        int span = ORGANIZE_PROGRESS_END - ORGANIZE_PROGRESS_START;
        int p = ORGANIZE_PROGRESS_START + (int) Math.round(span * overall);
        // The clamp keeps every emitted value between 25 and 50 even if the inputs overshoot.
        return Math.max(ORGANIZE_PROGRESS_START, Math.min(ORGANIZE_PROGRESS_END, p));
    }

    /** Submits one map task per batch to the sub-call executor, in batch order. */
    private List<Future<BatchAttempt>> submitBatches(OutlineRunRecorder.Segment segment,
                                                     List<String> batches,
                                                     Integer documentId,
                                                     DocumentFrame frame,
                                                     SystemAiSettingsResolvedDto aiSettings,
                                                     String systemPrompt) {
        List<Future<BatchAttempt>> futures = new ArrayList<>(batches.size());
        // Offsets are cumulative positions within the concatenated batch strings of this document.
        // Example: batches of 14000 and 9000 characters get spans 0-14000 and 14000-23000.
        int charOffset = 0;
        for (int b = 0; b < batches.size(); b++) {
            String batchText = batches.get(b);
            // Copied into effectively final locals so the lambda below can capture them.
            final int batchIndex = b;
            final int charStart = charOffset;
            final int charEnd = charOffset + batchText.length();
            charOffset = charEnd;
            // Bundle the per-batch identity so failure log lines name the document span.
            BatchIdentity identity = new BatchIdentity(
                    documentId, batchIndex, batches.size(), charStart, charEnd);
            // propagating(): the task runs on an executor thread, so the caller's
            // provider pin is carried over to it.
            futures.add(llmSubCallExecutor.submit(LlmProviderPins.propagating(
                    () -> mapBatch(segment, batchText, frame, aiSettings, identity, systemPrompt))));
        }
        // Future index b corresponds to batch b, and awaitAndReduceBatches relies on that.
        return futures;
    }

    /**
     * Waits on the futures strictly in batch order, so the merge order equals the batch order
     * whatever order the calls finish in. A slow early batch delays the merge of later batches
     * that are already finished. Returns only this document's failures; the caller adds them to
     * the run total.
     */
    private BatchFailureTally awaitAndReduceBatches(List<Future<BatchAttempt>> futures,
                                                    DocumentInProgress document,
                                                    Map<String, StringBuilder> mergedSections,
                                                    List<RequiredPoint> mergedPoints,
                                                    SectionCapTracker capTracker,
                                                    BiConsumer<ProposalOutlineEventType, String> notify) {
        BatchFailureTally failures = new BatchFailureTally();
        int total = futures.size();
        for (int b = 0; b < total; b++) {
            // Stays null for a failed attempt or a task exception, so that batch merges nothing
            // but still emits a progress event.
            OrganizerLlmResponse partial = null;
            try {
                // A failed attempt carries a null response, so partial also stays null in that
                // case.
                BatchAttempt attempt = futures.get(b).get();
                partial = attempt.response();
                if (!attempt.succeeded()) {
                    failures.add(attempt.failure());
                }
            } catch (InterruptedException e) {
                // Restore the interrupt, cancel the remaining batches and count them as
                // lost so the interrupted result is not treated as a normal one.
                Thread.currentThread().interrupt();
                // remaining includes the batch that was being awaited. Example: with 5 batches and
                // an interrupt at b = 1, batches 2 to 5 are cancelled and 4 are counted as
                // INTERRUPTED.
                int remaining = total - b;
                log.warn("Organizer interrupted while awaiting batch {} of {} for documentId={}; "
                                + "cancelling {} remaining batch(es)", b + 1, total, document.id(), remaining);
                for (int r = b; r < total; r++) {
                    // Cancelling a future that has already completed has no effect, so finished
                    // but unmerged results are simply dropped.
                    futures.get(r).cancel(true);
                }
                failures.add(BatchFailureTally.Reason.INTERRUPTED, remaining);
                // Returns without progress events for the cancelled batches, and without merging
                // anything from them.
                return failures;
            } catch (ExecutionException e) {
                // mapBatch handles its own call and parse failures, so this only catches a
                // failure of the task itself. Log it and treat the batch as lost.
                log.warn("Organizer batch {} of {} skipped for documentId={}: sub-call task failed: {}",
                        b + 1, total, document.id(), e.getMessage());
                // The reason is derived from the exception by BatchFailureTally.
                failures.add(BatchFailureTally.Reason.of(e));
            }
            // Only point texts that survive deduplication are reported as new.
            List<String> newPoints = partial != null
                    ? reduceInto(partial, mergedSections, mergedPoints, capTracker)
                    : List.of();
            // Progress uses b + 1, so the last batch of a document reaches the same value as that
            // document's later "done" event.
            emitDocumentProgress(notify, document.id(), document.name(), document.index(),
                    document.total(), "processing", b + 1, total, mergedPoints.size(), newPoints,
                    interpProgress(document.docsDone(), b + 1, total, document.total()),
                    "Analyzing " + document.name() + " \u2014 batch " + (b + 1) + " of " + total);
        }
        return failures;
    }

    /**
     * Runs one map batch, retrying ONCE with the same input if the first attempt fails.
     * Returns the first attempt if it succeeded, otherwise the second attempt's outcome.
     */
    private BatchAttempt mapBatch(OutlineRunRecorder.Segment segment,
                                  String batch,
                                  DocumentFrame frame,
                                  SystemAiSettingsResolvedDto aiSettings,
                                  BatchIdentity identity,
                                  String systemPrompt) {
        // A batch makes at most two LLM calls, and it is recorded as at most one failure whatever
        // happens on the first attempt.
        BatchAttempt first = mapBatchAttempt(segment, batch, frame, aiSettings,
                identity, 1, systemPrompt);
        if (first.succeeded()) {
            return first;
        }
        log.warn("Organizer retrying batch {} of {} for documentId={} (chars {}-{}) after "
                        + "first attempt failed",
                identity.batchIndex() + 1, identity.batchTotal(), identity.documentId(),
                identity.charStart(), identity.charEnd());
        // The second outcome is returned as is, so when both attempts fail only the second
        // attempt's failure reason is kept.
        return mapBatchAttempt(segment, batch, frame, aiSettings, identity, 2, systemPrompt);
    }

    /**
     * One map-batch attempt. Call and parse failures are caught and classified here,
     * so a failing batch is logged by identity and returned as a failed attempt
     * instead of throwing.
     */
    private BatchAttempt mapBatchAttempt(OutlineRunRecorder.Segment segment,
                                         String batch,
                                         DocumentFrame frame,
                                         SystemAiSettingsResolvedDto aiSettings,
                                         BatchIdentity identity,
                                         int attempt,
                                         String systemPrompt) {
        String raw;
        try {
            // Attribute the call to the run segment and record its tokens under EXTRACT.
            ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(
                    aiSettings, segment.attribution(), runRecorder.tokenSink(
                            segment, OutlineRunRecorder.TokenPhase.EXTRACT));
            // Every attempt for a batch sends identical system and user text, so a retry differs
            // only in whatever the model itself varies.
            String userMessage = ORGANIZER_USER_TEMPLATE.formatted(
                    frame.type(), frame.howToRead(), frame.whereRequiredPointsLive(), batch);
            raw = chatClient.prompt()
                    .system(systemPrompt)
                    .user(userMessage)
                    .options(providerResolver.chatOptionsFor(aiSettings,
                            ORGANIZER_TEMPERATURE, ORGANIZER_MAX_TOKENS))
                    .call()
                    .content();
        } catch (Exception e) {
            log.warn("Organizer batch {} of {} skipped for documentId={} (chars {}-{}) (attempt {}): "
                    + "LLM call itself threw, batchLength={} chars: {}",
                    identity.batchIndex() + 1, identity.batchTotal(), identity.documentId(),
                    identity.charStart(), identity.charEnd(), attempt, batch.length(), e.getMessage());
            // The failure reason is classified from the exception.
            return BatchAttempt.failed(BatchFailureTally.Reason.of(e));
        }
        // Parse through the shared tolerant JSON recovery; null means the response could
        // not be parsed even after repair, so the batch is excluded.
        OrganizerLlmResponse parsed = jsonRecovery.parse(raw, OrganizerLlmResponse.class,
                "outline-organizer-map", segment.attribution());
        if (parsed == null) {
            log.warn("Organizer batch {} of {} skipped for documentId={} (chars {}-{}) (attempt {}): "
                            + "call succeeded but response did not parse as JSON even after repair, "
                            + "batchLength={} chars, responseLength={} chars: {}",
                    identity.batchIndex() + 1, identity.batchTotal(), identity.documentId(),
                    identity.charStart(), identity.charEnd(), attempt, batch.length(),
                    raw == null ? 0 : raw.length(), logExcerpt(raw));
            // A call that succeeds but returns unusable output is recorded under its own reason,
            // separate from call failures.
            return BatchAttempt.failed(BatchFailureTally.Reason.UNUSABLE_RESPONSE);
        }
        // A successful attempt is the only case with a null failure.
        return new BatchAttempt(parsed, null);
    }

    /** First and last {@link #LOG_EXCERPT_CHARS} characters of a raw LLM response for diagnosis. */
    private String logExcerpt(String raw) {
        if (raw == null) {
            return "<null>";
        }
        // Example: responses of 600 characters or fewer are logged whole, while a 1000-character
        // response logs its first 300 and last 300 characters around the marker.
        if (raw.length() <= LOG_EXCERPT_CHARS * 2) {
            return raw;
        }
        return raw.substring(0, LOG_EXCERPT_CHARS) + "...[truncated]..."
                + raw.substring(raw.length() - LOG_EXCERPT_CHARS);
    }

    /** Reduce step: fold one partial into the merged accumulators, returning new point texts. */
    private List<String> reduceInto(OrganizerLlmResponse partial,
                                    Map<String, StringBuilder> mergedSections,
                                    List<RequiredPoint> mergedPoints,
                                    SectionCapTracker capTracker) {
        List<String> newTexts = new ArrayList<>();
        // Either key may be missing from the model's JSON, so each one is null-checked before use.
        if (partial.sections() != null) {
            // Sections are appended in the iteration order of the parsed map, which decides their
            // first-seen order in mergedSections.
            partial.sections().forEach((name, content) ->
                    appendSection(mergedSections, name, content, capTracker));
        }
        if (partial.requiredPoints() != null) {
            for (OrganizerRequiredPoint p : partial.requiredPoints()) {
                // A null return means the point was blank or a near duplicate and was not added.
                String added = addPointIfNew(p, mergedPoints);
                if (added != null) {
                    newTexts.add(added);
                }
            }
        }
        return newTexts;
    }

    private void appendSection(Map<String, StringBuilder> mergedSections, String name,
                               String content, SectionCapTracker capTracker) {
        // The check comes before computeIfAbsent, so a blank name or blank content never creates
        // an empty section entry.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(content)) {
            return;
        }
        StringBuilder sb = mergedSections.computeIfAbsent(name, k -> new StringBuilder());
        // Once a section is full, every later content for that label is counted as dropped in
        // full.
        if (sb.length() >= MAX_CHARS_PER_SECTION) {
            // The section is already full: record the dropped source text.
            capTracker.recordDropped(name, content.length());
            return;
        }
        // The two-character separator counts against the cap because it is appended before
        // remaining is computed.
        if (sb.length() > 0) {
            sb.append("\n\n");
        }
        // Append the portion that fits and record the overflow as dropped.
        int remaining = Math.max(0, MAX_CHARS_PER_SECTION - sb.length());
        if (content.length() <= remaining) {
            sb.append(content);
        } else {
            sb.append(content, 0, remaining);
            capTracker.recordDropped(name, content.length() - remaining);
        }
    }

    private String addPointIfNew(OrganizerRequiredPoint p, List<RequiredPoint> mergedPoints) {
        // Null points and points with blank text are skipped silently; they are not counted as
        // failures.
        if (p == null || StringUtils.isBlank(p.text())) {
            return null;
        }
        // Cross-batch dedup so the same requirement isn't counted twice.
        List<String> acceptedTexts = mergedPoints.stream().map(RequiredPoint::text).toList();
        // The first accepted wording wins; later near duplicates are dropped along with their
        // origin and category.
        if (RequiredPointDeduper.isNearDuplicate(p.text(), acceptedTexts)) {
            return null;
        }
        // The model's local id is kept only until renumber replaces it; a blank category becomes
        // "general".
        mergedPoints.add(new RequiredPoint(p.id(), p.text(), p.origin(),
                StringUtils.defaultIfBlank(p.category(), DEFAULT_CATEGORY)));
        return p.text();
    }

    private Map<String, String> finalizeSections(Map<String, StringBuilder> mergedSections) {
        Map<String, String> sections = new LinkedHashMap<>();
        // Each builder becomes a fixed string, and the first-seen order is kept.
        mergedSections.forEach((name, sb) -> sections.put(name, sb.toString()));
        return sections;
    }

    /** Renumber requirements as stable {@code rpN} ids, preserving order. */
    private List<RequiredPoint> renumber(List<RequiredPoint> points) {
        // Example: points carrying model ids rp1, rp1 and rp2 from different batches become rp1,
        // rp2 and rp3 in merge order.
        List<RequiredPoint> renumbered = new ArrayList<>(points.size());
        int i = 1;
        for (RequiredPoint p : points) {
            renumbered.add(new RequiredPoint(REQUIRED_POINT_ID_PREFIX + i, p.text(),
                    p.origin(), p.category()));
            i++;
        }
        return renumbered;
    }

    /**
     * One document's orchestration context, bundled so
     * {@link #awaitAndReduceBatches} takes one value instead of five positional
     * identifiers.
     */
    private record DocumentInProgress(Integer id, String name, int index, int total, int docsDone) {
    }

    /**
     * One batch attempt's outcome: either {@code response} is set and {@code failure}
     * is null (success), or {@code response} is null and {@code failure} says why.
     */
    private record BatchAttempt(OrganizerLlmResponse response, BatchFailureTally.Reason failure) {

        /**
         * Failed attempts never carry a response, even a partial one.
         */
        static BatchAttempt failed(BatchFailureTally.Reason reason) {
            return new BatchAttempt(null, reason);
        }

        /**
         * Success depends only on failure being null; the response itself is not checked here.
         */
        boolean succeeded() {
            return failure == null;
        }
    }

    /** JSON shape of one organizer batch response. */
    record OrganizerLlmResponse(Map<String, String> sections, List<OrganizerRequiredPoint> requiredPoints) {
    }

    /**
     * One point as the model returns it. id is local to its batch and may repeat across batches,
     * and origin and category are kept exactly as returned until addPointIfNew applies the default
     * category.
     */
    record OrganizerRequiredPoint(String id, String text, String origin, String category) {
    }

    /** Which span of which document a batch covers. */
    record BatchIdentity(Integer documentId, int batchIndex, int batchTotal, int charStart, int charEnd) {
    }

}
