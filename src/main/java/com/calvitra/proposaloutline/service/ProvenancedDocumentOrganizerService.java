/*
 * Turns a list of solicitation documents into merged content sections and required points, each
 * point tied back to a verbatim quote in its source. Documents are handled one after another. Each
 * is either replayed from a stored extraction or split into paragraph batches. Those batches run
 * concurrently through an LLM call, quote verification and an optional quote-repair call. Batch
 * results are reduced strictly in batch order into shared accumulators (section map, deduplicated
 * point list, cap tracker), with a progress event per batch, and fresh results are stored for
 * reuse. After all documents, the failure tally is checked against a ratio threshold before the
 * frozen points and their legacy form are returned.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.llmconfig.service.LlmProviderPins;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.paragraphs.ParagraphReadResult;
import com.calvitra.proposaloutline.dto.DocumentParagraphBatches;
import com.calvitra.proposaloutline.dto.OrganizedDocument;
import com.calvitra.proposaloutline.dto.ParagraphBatch;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.ProvenancedRequiredPoint;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.RequirementVerification;
import com.calvitra.proposaloutline.frame.DocumentFrame;
import com.calvitra.proposaloutline.source.ConvertedOutlineSource;
import com.calvitra.proposaloutline.source.OutlineSourceRecord;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.service.VisiLlmResponseHelper;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ProvenancedDocumentOrganizerService {

    /**
     * Sampling temperature and token limit handed to chatOptionsFor for both the organizer call
     * and the quote-repair call.
     */
    static final double ORGANIZER_TEMPERATURE = 0.2;
    static final int    ORGANIZER_MAX_TOKENS = 8_000;
    /** Runs with fewer batches than this skip the failed-batch ratio check. */
    static final int    MIN_BATCHES_FOR_THRESHOLD_CHECK = 4;
    /** Cap on batch-extraction calls of one document in flight at once. */
    static final int    MAX_IN_FLIGHT_BATCHES = 8;
    /**
     * Per-section character cap enforced by appendSection across every document of a run, since
     * the merged section map is shared; text beyond it is counted in the SectionCapTracker rather
     * than kept.
     */
    static final int    MAX_CHARS_PER_SECTION = 96_000;
    /**
     * Category given to a point whose model-reported category is blank.
     */
    private static final String DEFAULT_CATEGORY = "general";

    /**
     * The JSON shape requested here must stay in step with ProvenanceLlmResponse and
     * ProvenancePointSpec, whose component names (sections, requiredPoints, text, quote, origin,
     * category) the reply is parsed into; renaming either side loses those fields.
     */
    static final String PROVENANCE_SYSTEM_PROMPT = """
            You organize a solicitation document for proposal-outline generation. You are given ONE
            BATCH (a contiguous portion) of a larger document — MORE BATCHES follow, so extract ONLY
            what is present in THIS batch. Using the FRAME guidance, (a) group THIS batch's content
            into a small set of named content sections, and (b) extract the REQUIRED RESPONSE POINTS
            present in this batch: what the proposal MUST address (mandatory requirements,
            evaluation criteria, required components, submission instructions).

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
              invoicing, payment processing) — keep such material in a content section instead
            Each point must be ATOMIC (one obligation per point — split compound clauses) and
            SELF-CONTAINED (understandable without the surrounding text). The restated text must
            keep the original modal force (shall/must/should/may) and any measurable specifics
            (quantities, dates, page or format limits).

            When one passage contains obligations of different requirement types, emit a separate
            required point for each type; each may carry the same quote.

            For EVERY required point you MUST include "quote": an EXACT, character-for-character
            copy of the sentence(s) in THIS batch the point comes from. Copy it verbatim — do not
            paraphrase, trim words, or fix typos inside the quote. The quote will be mechanically
            checked against the document; a quote that is not an exact copy is worthless.

            Reply with STRICT JSON ONLY, no prose, in exactly this shape:
            {"sections":{"<Section Name>":"<aggregated content for that section>", ...},
             "requiredPoints":[
               {"text":"<restated requirement, clean and readable>",
                "quote":"<EXACT copy of the source sentence(s) from this batch>",
                "origin":"<source ref e.g. §L.2 if visible>",
                "category":"<exactly one requirement type: an EXISTING TYPE from the user message when one fits, otherwise a short new label such as technical, management, compliance, pricing or eligibility>"}, ...]}
            Use consistent Section Names so batches merge. If this batch contains no organizable
            content, reply {"sections":{},"requiredPoints":[]}.
            """;

    /** {@code %s} slots: document-type display label, how-to-read, where-points-live, existing types, batch text. */
    static final String PROVENANCE_USER_TEMPLATE = """
            DOCUMENT TYPE: %s
            HOW TO READ THIS TYPE: %s
            WHERE THE REQUIRED POINTS LIVE: %s
            EXISTING REQUIREMENT TYPES (reuse one as the category when it fits): %s

            DOCUMENT BATCH (a portion of the document; more batches follow):
            %s
            """;

    /** Version stamp of the extraction prompt's wording. */
    static final int EXTRACTION_PROMPT_VERSION = 3;

    /** Category-library hint when no type exists yet. */
    static final String NO_EXISTING_TYPES = "none yet";

    /**
     * Sent only for points whose first quote failed verification; the reply shape mirrors
     * RepairLlmResponse and RepairedQuote, and the text is echoed back so each repaired quote can
     * be matched to its point by exact text.
     */
    static final String REPAIR_SYSTEM_PROMPT = """
            You previously extracted required points from a document batch, but some of your quotes
            were NOT exact copies of the batch text. For each point below, find the sentence(s) in
            the batch it came from and return the quote as an EXACT character-for-character copy.
            If a point genuinely has no supporting sentence in this batch, return an empty quote.

            Reply with STRICT JSON ONLY:
            {"repairedQuotes":[{"text":"<the point's restated text, unchanged>","quote":"<exact copy or empty>"}]}
            """;

    /**
     * Slots: a bulleted list of the failed points' texts, then the same batch text the organizer
     * call saw.
     */
    static final String REPAIR_USER_TEMPLATE = """
            POINTS WITH FAILED QUOTES:
            %s

            DOCUMENT BATCH:
            %s
            """;

    /**
     * Appended to the system prompt only on the second organizer attempt, after the first reply
     * was unparseable or only partly recovered.
     */
    static final String STRICT_JSON_RETRY_NUDGE = """
            Your previous reply could NOT be parsed as JSON. Reply again with STRICT, VALID JSON
            ONLY — no prose and no markdown fences. Every string value must be correctly escaped:
            escape any double-quote, backslash, or newline that appears inside a "quote" value.
            Make sure every object/array entry is comma-separated and every brace and bracket is
            closed. Return the exact same shape requested above.
            """;

    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver providerResolver;
    private final ProposalDocumentStreamingService streamingService;
    private final ObjectMapper objectMapper;
    /**
     * Shared executor for batch calls; the per-document Semaphore in submitBounded limits how many
     * of one document's batches are handed to it at once, not the executor as a whole.
     */
    private final ExecutorService llmSubCallExecutor;
    /**
     * parseDetailed (organizer calls) reports whether a reply is usable and whether it is lossy;
     * parse (repair calls) yields only the value or null.
     */
    private final OutlineJsonRecovery jsonRecovery;
    private final ExtractionReuseGate reuseGate;

    /**
     * When the container injects these fields, the injected beans replace the initializer values;
     * the initializers are what an instance built without field injection uses.
     */
    @Lazy
    @Autowired
    private OutlineMetrics outlineMetrics = new OutlineMetrics(new SimpleMeterRegistry());

    /**
     * Supplies the token sink for every LLM call and receives degrade records per run segment.
     */
    @Lazy
    @Autowired
    private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    /** Resolves the paragraph identity passed to the extraction-reuse gate. */
    @Lazy
    @Autowired
    private NextgenDocumentParagraphRepository paragraphRepository;

    /** Share of failed batches above which the organize phase aborts. */
    @Value("${proposal.outline.organizer.max-failed-batch-ratio:0.25}")
    private double maxFailedBatchRatio;

    /** Result of organizing a solicitation set into both the outline context and provenanced requirements. */
    public record ProvenancedOrganizeResult(OrganizedDocument organized,
                                            List<ProvenancedRequiredPoint> points,
                                            List<Integer> reusedDocumentIds,
                                            OffsetDateTime earliestReuseDate) {}

    /**
     * What one batch produced: its sections, its points (each with a verified locator when the
     * quote matched, UNVERIFIED otherwise), and whether a partially recovered response was kept.
     */
    record BatchOutcome(Map<String, String> sections, List<ProvenancedRequiredPoint> points, boolean lossy) {}

    /** Organize without an existing type library. */
    public ProvenancedOrganizeResult organizeWithProvenance(Integer outlineId,
                                                            OutlineRunRecorder.Segment segment,
                                                            List<Integer> documentIds,
                                                            Integer workspaceId,
                                                            DocumentFrame frame,
                                                            SystemAiSettingsResolvedDto aiSettings,
                                                            BiConsumer<ProposalOutlineEventType, String> notify) {
        // Delegates with an empty type list, so the prompt's existing-types slot reads
        // NO_EXISTING_TYPES.
        return organizeWithProvenance(outlineId, segment, documentIds, workspaceId, frame, aiSettings,
                notify, List.of());
    }

    /**
     * Map-reduce organization: batches every document's text, calls the LLM per batch to
     * extract sections and provenanced required points, then merges them in batch order
     * (section concatenation under a per-section cap; near-duplicate points merged). A stored
     * extraction for a document is replayed instead of calling the LLM, and fresh outcomes are
     * stored for reuse.
     *
     * <p>Throws when the share of batches that could not be analyzed exceeds the configured
     * threshold.
     */
    public ProvenancedOrganizeResult organizeWithProvenance(Integer outlineId,
                                                            OutlineRunRecorder.Segment segment,
                                                            List<Integer> documentIds,
                                                            Integer workspaceId,
                                                            DocumentFrame frame,
                                                            SystemAiSettingsResolvedDto aiSettings,
                                                            BiConsumer<ProposalOutlineEventType, String> notify,
                                                            List<String> existingTypeNames) {
        // Built once per run and shared by every batch prompt; for example ["technical",
        // "pricing"] becomes "technical, pricing".
        String typeLibrary = existingTypeNames.isEmpty()
                ? NO_EXISTING_TYPES
                : String.join(", ", existingTypeNames);
        // Nothing to organize: an empty result with zero batches and no reuse date, reached before
        // any reuse lookup, LLM call or store.
        if (aiSettings == null || documentIds == null || documentIds.isEmpty()) {
            return new ProvenancedOrganizeResult(OrganizedDocument.empty(), List.of(), List.of(), null);
        }

        // Cross-document accumulators. LinkedHashMap keeps section names in first-seen order, and
        // the point list keeps first-seen order, with duplicates folded in by mergeDedupPoint.
        Map<String, StringBuilder> mergedSections = new LinkedHashMap<>();
        List<MutablePoint> mergedPoints = new ArrayList<>();
        SectionCapTracker capTracker = new SectionCapTracker(MAX_CHARS_PER_SECTION);
        // Counts every batch charged to the run, whether submitted, replayed from reuse or charged
        // as lost for an incompletely read document; it is the denominator of the threshold check.
        int totalBatches = 0;
        BatchFailureTally failures = new BatchFailureTally();
        List<Integer> reusedDocumentIds = new ArrayList<>();
        OffsetDateTime earliestReuseDate = null;

        // Each document's batches are drained and reduced before the next document is read.
        for (Integer documentId : documentIds) {
            // Checked only between documents; after the break, the threshold check and result
            // building still run over whatever was merged so far. Interrupts during a document's
            // batches are handled in submitBounded and awaitAndReduce.
            if (Thread.currentThread().isInterrupted()) {
                log.warn("Provenanced organizer interrupted; skipping remaining documents");
                break;
            }
            // A stored extraction for this document is replayed through the normal reduce
            // instead of calling the LLM.
            ConvertedOutlineSource converted = streamingService.requiresConversion(documentId)
                    ? streamingService.readConvertedSource(documentId) : null;
            // Converted sources supply their own identity; other documents ask the paragraph
            // repository, and a lookup failure yields null rather than failing the run.
            String paragraphIdentity = converted != null ? converted.identity()
                    : resolveParagraphIdentityQuietly(documentId);
            Optional<ExtractionReuseGate.ReusedExtraction> reused = reuseGate.find(
                    documentId, frame, workspaceId, paragraphIdentity, aiSettings);
            // Replayed outcomes go through the same reduceAt as fresh ones, so dedup, section caps
            // and progress events behave the same way. No failures are added for them, and the
            // document is recorded for the result's reuse list and earliest date.
            if (reused.isPresent()) {
                ExtractionReuseGate.ReusedExtraction extraction = reused.get();
                totalBatches += extraction.totalBatches();     // mirrors the fresh path's accounting
                reduce(extraction.outcomes(), documentId, mergedSections, mergedPoints, capTracker, notify);
                reusedDocumentIds.add(documentId);
                earliestReuseDate = earliest(earliestReuseDate, extraction.firstExtractedDate());
                // The reuse event carries the outcome count and the running requirement count
                // across all documents merged so far.
                emitReuse(notify, documentId, extraction.outcomes().size(), mergedPoints.size());
                continue;
            }
            // Converted sources are batched from their converted record, other documents from
            // their stored paragraphs; both come back with the read status alongside the batches.
            DocumentParagraphBatches captured = converted != null
                    ? streamingService.paragraphBatchesOf(converted, 14_000)
                    : streamingService.readDocumentParagraphBatches(documentId, 14_000);
            // Converted sources also require a verified quote to be covered by an authored
            // string; other documents pass through unchanged.
            UnaryOperator<QuoteVerifier.QuoteVerification> quoteCheck = converted == null
                    ? UnaryOperator.identity() : authoredSpanCheckFor(converted);
            ParagraphReadResult read = captured.read();
            List<Future<BatchAttempt>> futures = new ArrayList<>();
            // Batches are submitted only when the whole document was read. After a partial read
            // nothing is submitted, so none of its batches is analyzed and the document is charged
            // as lost instead.
            if (read.complete()) {
                // A fresh semaphore per document, so the in-flight cap applies to one document's
                // batches.
                Semaphore inFlight = new Semaphore(MAX_IN_FLIGHT_BATCHES);
                for (ParagraphBatch batch : captured.batches()) {
                        // submitBounded may block here until a permit frees, so submission itself
                        // is paced by batch completions.
                        futures.add(submitBounded(inFlight, segment, outlineId, batch, documentId, frame, aiSettings,
                                quoteCheck, typeLibrary));
                }
                // Only batches actually submitted are counted on this path.
                totalBatches += futures.size();
            } else {
                // The read was incomplete: charge the lost batches so a partly read document
                // counts toward the failure threshold.
                int lostBatches = chargeLostDocument(segment, outlineId, documentId, read,
                        captured.batches().size());
                // Charged equally to the total and to the failure tally, so an incompletely read
                // document counts fully against the ratio.
                totalBatches += lostBatches;
                failures.add(BatchFailureTally.Reason.DOCUMENT_NOT_READ, lostBatches);
            }
            // Pre-sized with nulls so awaitAndReduce can set each batch's outcome by index. Slots
            // of failed or cancelled batches stay null and reduceAt skips them; with no futures
            // the list is empty.
            List<BatchOutcome> outcomes = new ArrayList<>(Collections.nCopies(futures.size(), null));
            // The document's own tally is folded into the run's tally; its outcomes are fully
            // reduced before the next document is read.
            failures.addAll(awaitAndReduce(futures, outcomes, documentId, mergedSections, mergedPoints,
                    capTracker, notify));
            // Stored even when batches failed.
            reuseGate.store(documentId, frame, workspaceId, paragraphIdentity, aiSettings, outcomes, futures.size(), read);
        }
        // Checked only after every document has been processed and its store call has run, so a
        // throw here discards the merged result of the whole run.
        failIfLossExceedsThreshold(totalBatches, failures);
        // Read again after the check, for the summary log and the OrganizedDocument counts.
        int failedBatches = failures.total();

        // Freezing snapshots each point with an unmodifiable copy of its alternates; this frozen
        // list feeds both the summary log and the legacy conversion.
        List<ProvenancedRequiredPoint> points = mergedPoints.stream().map(MutablePoint::freeze).toList();
        logExtractionSummary(documentIds, mergedSections, points, totalBatches, failures, capTracker);
        // Carries the same counts as the summary log: total and failed batches, and how many
        // sections hit the cap.
        OrganizedDocument organized = new OrganizedDocument(
                finalizeSections(mergedSections),
                toLegacyPoints(points),
                totalBatches,
                failedBatches,
                capTracker.cappedSectionCount());
        // earliestReuseDate is null when no document was reused or no reused extraction reported a
        // date.
        return new ProvenancedOrganizeResult(organized, points, List.copyOf(reusedDocumentIds), earliestReuseDate);
    }

    /**
     * One summary line: how many batches were analyzed and how many requirements came out by
     * verification tier, plus a warning when batches were analyzed but no requirement came out.
     */
    private void logExtractionSummary(List<Integer> documentIds, Map<String, StringBuilder> sections,
                                      List<ProvenancedRequiredPoint> points, int totalBatches,
                                      BatchFailureTally failures, SectionCapTracker capTracker) {
        int failedBatches = failures.total();
        // Counts points per verification value; values with no points are absent from the map
        // rather than shown as zero.
        Map<RequirementVerification, Long> byVerification = points.stream()
                .collect(Collectors.groupingBy(ProvenancedRequiredPoint::verification, Collectors.counting()));
        log.info("Provenanced extraction complete for documentIds={}: totalBatches={}, failedBatches={} ({}), "
                        + "sections={}, cappedSections={}, droppedChars={}, requirements={} {}",
                documentIds, totalBatches, failedBatches, failures, sections.size(),
                capTracker.cappedSectionCount(), capTracker.droppedChars(), points.size(), byVerification);
        // Warns only when at least one batch succeeded yet no point survived; a run where every
        // batch failed, or with no batches at all, stays silent here.
        if (points.isEmpty() && totalBatches > failedBatches) {
            log.warn("Provenanced extraction produced ZERO requirements for documentIds={} from {} "
                            + "successfully-analyzed batch(es) ({} section(s) organized) — the outline will be "
                            + "generated with no required points, so it will have no coverage and no requirement "
                            + "links. Either the documents carry no offeror obligations (e.g. they are not "
                            + "solicitations) or extraction is not recognising them.",
                    documentIds, totalBatches - failedBatches, sections.size());
        }
    }

    /** One batch's bounded attempt: the value, or the call failure that prevented it. */
    private record BatchAttempt(BatchOutcome outcome, BatchFailureTally.Reason failure) {
        /**
         * A failed attempt carries no outcome, which reduceAt later treats as a lost batch.
         */
        static BatchAttempt failed(BatchFailureTally.Reason reason) {
            return new BatchAttempt(null, reason);
        }

        /**
         * Success is signalled by the absence of a reason, not by a non-null outcome.
         */
        boolean succeeded() {
            return failure == null;
        }
    }

    /**
     * One batch end to end: the LLM call with its retry, the quote check of every point, and
     * one repair call for the points whose quotes failed.
     */
    private BatchAttempt mapAndVerifyBatch(OutlineRunRecorder.Segment segment,
                                           Integer outlineId,
                                           ParagraphBatch batch,
                                           Integer documentId,
                                           DocumentFrame frame,
                                           SystemAiSettingsResolvedDto aiSettings,
                                           UnaryOperator<QuoteVerifier.QuoteVerification> quoteCheck,
                                           String typeLibrary) {
        // callOrganizerLlm has already retried once; a null response means neither attempt gave
        // anything usable.
        LlmBatchResult llmResult = callOrganizerLlm(segment, outlineId, batch, frame, aiSettings, typeLibrary);
        ProvenanceLlmResponse parsed = llmResult.response();
        if (parsed == null) {
            return BatchAttempt.failed(llmResult.failure());
        }

        List<ProvenancedRequiredPoint> points = new ArrayList<>();
        List<ProvenancePointSpec> failed = new ArrayList<>();
        // A reply without requiredPoints still contributes its sections.
        if (parsed.requiredPoints() != null) {
            for (ProvenancePointSpec spec : parsed.requiredPoints()) {
                // Points with no text are dropped outright; they are neither verified nor
                // repaired.
                if (spec == null || StringUtils.isBlank(spec.text())) {
                    continue;
                }
                // The base verifier locates the quote in this batch's paragraphs; quoteCheck then
                // may demote a match to UNVERIFIED (converted sources) or passes it through
                // unchanged.
                QuoteVerifier.QuoteVerification verification =
                        quoteCheck.apply(QuoteVerifier.verify(spec.quote(), batch.paragraphs()));
                if (verification.verification() == RequirementVerification.UNVERIFIED) {
                    failed.add(spec);
                } else {
                    points.add(toPoint(spec, verification, documentId));
                }
            }
        }
        // Repaired points are appended after the points that verified first time, so a batch's
        // point order is not the model's original order.
        if (!failed.isEmpty()) {
            points.addAll(repairQuotes(segment, outlineId, failed, batch, documentId, aiSettings, quoteCheck));
        }
        // Sections are passed on exactly as the model returned them, possibly null; reduceAt
        // checks for that.
        return new BatchAttempt(new BatchOutcome(parsed.sections(), points, llmResult.lossy()), null);
    }

    /**
     * ONE re-ask for all quote-failed points of a batch. Points whose repaired quote verifies
     * get verified locators; points still UNVERIFIED afterward are kept without a locator,
     * carrying their original quote.
     */
    private List<ProvenancedRequiredPoint> repairQuotes(OutlineRunRecorder.Segment segment,
                                                        Integer outlineId,
                                                        List<ProvenancePointSpec> failed,
                                                        ParagraphBatch batch,
                                                        Integer documentId,
                                                        SystemAiSettingsResolvedDto aiSettings,
                                                        UnaryOperator<QuoteVerifier.QuoteVerification> quoteCheck) {
        // Keyed by the requirement text as echoed in the repair reply; a later reply entry with
        // the same text overwrites an earlier one, and two failed points with the same text share
        // one repaired quote.
        Map<String, String> repairedByText = new LinkedHashMap<>();
        // Any failure of the call or the parse is logged and leaves the map empty, so every failed
        // point falls through to the UNVERIFIED branch below.
        try {
            StringBuilder pointsBlock = new StringBuilder();
            for (ProvenancePointSpec spec : failed) {
                // Only the texts are listed, one "- " line each; the quotes that failed are not
                // sent back.
                pointsBlock.append("- ").append(spec.text()).append('\n');
            }
            ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings, segment.attribution(),
                    runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.EXTRACT));
            String raw = chatClient.prompt()
                    .system(REPAIR_SYSTEM_PROMPT)
                    .user(REPAIR_USER_TEMPLATE.formatted(pointsBlock.toString(), batch.text()))
                    .options(providerResolver.chatOptionsFor(
                            aiSettings, ORGANIZER_TEMPERATURE, ORGANIZER_MAX_TOKENS))
                    .call()
                    .content();
            // A null reply, or one without repairedQuotes, likewise leaves the map empty.
            RepairLlmResponse parsed = jsonRecovery.parse(
                    raw, RepairLlmResponse.class, "outline-quote-repair", segment.attribution());
            if (parsed != null && parsed.repairedQuotes() != null) {
                for (RepairedQuote repair : parsed.repairedQuotes()) {
                    if (repair != null && repair.text() != null) {
                        repairedByText.put(repair.text(), repair.quote());
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Quote repair call failed for documentId={} — {} point(s) stay UNVERIFIED: {}",
                    documentId, failed.size(), e.getMessage());
        }

        List<ProvenancedRequiredPoint> repaired = new ArrayList<>(failed.size());
        for (ProvenancePointSpec spec : failed) {
            // Lookup by exact text: if the reply altered a point's text or omitted the point, this
            // yields null and the point is verified against a null quote.
            String repairedQuote = repairedByText.get(spec.text());
            QuoteVerifier.QuoteVerification verification =
                    quoteCheck.apply(QuoteVerifier.verify(repairedQuote, batch.paragraphs()));
            // Still unverified: the point is kept with its original quote (blank becomes null) and
            // with every locator field (paragraph range, section ref, page) null.
            if (verification.verification() == RequirementVerification.UNVERIFIED) {
                repaired.add(new ProvenancedRequiredPoint(spec.text(), category(spec), spec.origin(),
                        StringUtils.defaultIfBlank(spec.quote(), null), documentId,
                        null, null, null, null, RequirementVerification.UNVERIFIED, List.of()));
            } else {
                // Verified: a new spec carrying the repaired quote goes through toPoint, so the
                // locator and matched quote come from the repair.
                repaired.add(toPoint(new ProvenancePointSpec(spec.text(), repairedQuote, spec.origin(),
                        spec.category()), verification, documentId));
            }
        }
        return repaired;
    }

    /**
     * One LLM call for one batch, retried once with a strict-JSON nudge when the reply is
     * unparseable or only partly recoverable. A partly recovered reply is kept, flagged
     * {@code lossy}, when the retry does not produce something fully usable.
     */
    private LlmBatchResult callOrganizerLlm(OutlineRunRecorder.Segment segment,
                                            Integer outlineId,
                                            ParagraphBatch batch,
                                            DocumentFrame frame,
                                            SystemAiSettingsResolvedDto aiSettings,
                                            String typeLibrary) {
        // A clean first reply returns at once; otherwise there is one strict retry. A clean retry
        // returns; failing that, a lossy retry value, or else the first reply's value, is
        // salvaged.
        OrganizerAttempt firstAttempt =
                requestOrganizerBatch(segment, outlineId, batch, frame, aiSettings, false, typeLibrary);
        OutlineJsonRecovery.Parsed<ProvenanceLlmResponse> first = firstAttempt.parsed();
        if (first.isUsable() && !first.lossy()) {
            return LlmBatchResult.complete(first.value());
        }
        log.info("Provenanced organizer batch (paragraphs {}-{}) returned {} JSON; retrying once",
                batch.startIndex(), batch.endIndex(), first.isUsable() ? "partially recoverable" : "unparseable");
        OrganizerAttempt retryAttempt =
                requestOrganizerBatch(segment, outlineId, batch, frame, aiSettings, true, typeLibrary);
        OutlineJsonRecovery.Parsed<ProvenanceLlmResponse> retry = retryAttempt.parsed();
        if (retry.isUsable() && !retry.lossy()) {
            return LlmBatchResult.complete(retry.value());
        }
        // The retry's partial value wins over the first's; first.value() is null when the first
        // attempt was unparseable or threw.
        ProvenanceLlmResponse salvaged = retry.isUsable() ? retry.value() : first.value();
        if (salvaged == null) {
            // Both attempts unusable: the reason reported is the retry's, even if the first
            // attempt failed for a different reason.
            return LlmBatchResult.failed(retryAttempt.failureReason());
        }
        log.warn("Provenanced organizer batch (paragraphs {}-{}) kept a partially recovered response after both attempts",
                batch.startIndex(), batch.endIndex());
        // Recorded both as a global metric and against this run segment.
        outlineMetrics.recordDegrade(OutlineMetrics.Degrade.LOSSY_JSON_RECOVERY);
        runRecorder.recordDegrade(segment, OutlineMetrics.Degrade.LOSSY_JSON_RECOVERY);
        return new LlmBatchResult(salvaged, true, null);
    }

    /**
     * callFailure is set only when the call or parse threw; a reply that arrived but could not be
     * parsed leaves it null.
     */
    private record OrganizerAttempt(OutlineJsonRecovery.Parsed<ProvenanceLlmResponse> parsed,
                                    BatchFailureTally.Reason callFailure) {
        /** Why an unusable response is unusable: the call's exception, or a clean unparseable reply. */
        BatchFailureTally.Reason failureReason() {
            return callFailure != null ? callFailure : BatchFailureTally.Reason.UNUSABLE_RESPONSE;
        }
    }

    private OrganizerAttempt requestOrganizerBatch(OutlineRunRecorder.Segment segment,
                                                   Integer outlineId,
                                                   ParagraphBatch batch,
                                                   DocumentFrame frame,
                                                   SystemAiSettingsResolvedDto aiSettings,
                                                   boolean strictRetry,
                                                   String typeLibrary) {
        try {
            // Both attempts send the same user message; only the system prompt differs.
            String system = strictRetry ? PROVENANCE_SYSTEM_PROMPT + "\n\n" + STRICT_JSON_RETRY_NUDGE
                    : PROVENANCE_SYSTEM_PROMPT;
            // Each attempt builds its own attributed client, with token usage routed to this
            // segment's EXTRACT sink, so retries are counted too.
            ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings, segment.attribution(),
                    runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.EXTRACT));
            // The user message fills the template's five slots in order: frame label, how-to-read,
            // where-points-live, type library, batch text.
            String raw = chatClient.prompt()
                    .system(system)
                    .user(PROVENANCE_USER_TEMPLATE.formatted(frame.displayLabel(), frame.howToRead(),
                            frame.whereRequiredPointsLive(), typeLibrary, batch.text()))
                    .options(providerResolver.chatOptionsFor(
                            aiSettings, ORGANIZER_TEMPERATURE, ORGANIZER_MAX_TOKENS))
                    .call()
                    .content();
            return new OrganizerAttempt(jsonRecovery.parseDetailed(
                    raw, ProvenanceLlmResponse.class, "outline-organizer-map-provenance", segment.attribution()), null);
        } catch (Exception e) {
            log.warn("Provenanced organizer batch failed (paragraphs {}-{}){}: {}",
                    batch.startIndex(), batch.endIndex(), strictRetry ? " on strict-JSON retry" : "", e.getMessage());
            // A thrown call becomes an unusable, non-lossy Parsed with a null value plus the
            // exception's reason, so callOrganizerLlm treats it like an unparseable reply and
            // still retries.
            return new OrganizerAttempt(new OutlineJsonRecovery.Parsed<>(null, false), BatchFailureTally.Reason.of(e));
        }
    }

    /**
     * Drains one document's batches into the cross-document accumulators in batch order,
     * emitting 1-indexed per-document progress after each. A failed batch is skipped (counted
     * by reason in the returned tally) without aborting the remaining batches. On interrupt the
     * remaining batches are cancelled and counted as failed.
     *
     * @return this document's failure tally
     */
    private BatchFailureTally awaitAndReduce(List<Future<BatchAttempt>> futures,
                                             List<BatchOutcome> outcomes,
                                             Integer documentId,
                                             Map<String, StringBuilder> mergedSections,
                                             List<MutablePoint> mergedPoints,
                                             SectionCapTracker capTracker,
                                             BiConsumer<ProposalOutlineEventType, String> notify) {
        // Separate from the run's tally so the caller can fold it in.
        BatchFailureTally failures = new BatchFailureTally();
        for (int b = 0; b < futures.size(); b++) {
            try {
                // Waiting in index order keeps the merge deterministic: a finished later batch is
                // not reduced until every earlier one has been, so point order and dedup winners
                // do not depend on completion timing.
                BatchAttempt attempt = futures.get(b).get();
                outcomes.set(b, attempt.outcome());
                if (!attempt.succeeded()) {
                    failures.add(attempt.failure()); // null-outcome (lost) batch: no points to merge
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the document loop's check stops before the next
                // document.
                Thread.currentThread().interrupt();
                for (int r = b; r < futures.size(); r++) {
                    futures.get(r).cancel(true);     // stop the batches not yet drained
                }
                // Counts the batch being waited on and every later one; batches before b were
                // already reduced. reduceAt is not called on this path, so they emit no progress.
                failures.add(BatchFailureTally.Reason.INTERRUPTED, futures.size() - b);
                return failures;                     // counted toward the failure threshold
            } catch (ExecutionException e) {
                log.warn("Provenanced organizer batch {} skipped for documentId={}: {}",
                        b + 1, documentId, e.getMessage());
                // Reached when the task threw, or for the failed future submitBounded returns when
                // interrupted before submitting; the outcome slot stays null.
                failures.add(BatchFailureTally.Reason.of(e));
            }
            // Runs after both success and ExecutionException; for a null outcome it returns early,
            // so failed batches emit no progress event.
            reduceAt(outcomes, b, documentId, mergedSections, mergedPoints, capTracker, notify);
        }
        return failures;
    }

    /** One batch's reduce + its 1-indexed progress frame (awaitAndReduce contract above). */
    private void reduceAt(List<BatchOutcome> outcomes,
                          int index,
                          Integer documentId,
                          Map<String, StringBuilder> mergedSections,
                          List<MutablePoint> mergedPoints,
                          SectionCapTracker capTracker,
                          BiConsumer<ProposalOutlineEventType, String> notify) {
        BatchOutcome outcome = outcomes.get(index);
        if (outcome == null) {
            return;                                  // lost batch: already counted, no reduce
        }
        // Sections first, then points, both into the run-wide accumulators.
        if (outcome.sections() != null) {
            outcome.sections().forEach((name, content) -> appendSection(mergedSections, name, content, capTracker));
        }
        // A point absorbed into an existing entry does not grow the list, so only indices past
        // sizeBeforeBatch are genuinely new requirements.
        int sizeBeforeBatch = mergedPoints.size();
        for (ProvenancedRequiredPoint point : outcome.points()) {
            mergeDedupPoint(point, mergedPoints);
        }
        List<Map<String, String>> newRequirements = new ArrayList<>();
        for (int i = sizeBeforeBatch; i < mergedPoints.size(); i++) {
            // freeze is used here only to read the current text and category; Map.of rejects null
            // values, hence the empty-string fallback for category.
            ProvenancedRequiredPoint added = mergedPoints.get(i).freeze();
            newRequirements.add(Map.of("text", added.text(),
                    "category", added.category() == null ? "" : added.category()));
        }
        // Progress is 1-indexed against outcomes.size(), so the third of five batches reports 3 of
        // 5; requirementsFound is the run-wide total, not this document's.
        emitProgress(notify, documentId, index + 1, outcomes.size(), mergedPoints.size(), newRequirements);
    }

    /** Batch-major reduce of reused results through the same accumulators. */
    private void reduce(List<BatchOutcome> outcomes,
                        Integer documentId,
                        Map<String, StringBuilder> mergedSections,
                        List<MutablePoint> mergedPoints,
                        SectionCapTracker capTracker,
                        BiConsumer<ProposalOutlineEventType, String> notify) {
        // Same per-batch reduce as the fresh path, so a replayed document emits one progress event
        // per non-null outcome.
        for (int b = 0; b < outcomes.size(); b++) {
            reduceAt(outcomes, b, documentId, mergedSections, mergedPoints, capTracker, notify);
        }
    }

    /**
     * Cross-batch merge: a point that is a near-duplicate of an accumulated one is absorbed as
     * an {@link ProvenancedRequiredPoint.AlternateLocation} rather than dropped — the
     * better-verified point presents and the other remains as an alternate location.
     */
    private void mergeDedupPoint(ProvenancedRequiredPoint candidate, List<MutablePoint> mergedPoints) {
        // Linear scan in accumulated order; the first near-duplicate found absorbs the candidate,
        // so each candidate merges into at most one entry. The comparison uses each entry's
        // current text, which may have changed after an earlier swap.
        for (MutablePoint existing : mergedPoints) {
            if (RequiredPointDeduper.isNearDuplicate(
                    candidate.text(), List.of(existing.point.text()))) {
                // Only when isBetter ranks the candidate's verification first does the candidate
                // take the presenting slot and the old point become an alternate; otherwise the
                // existing point stays.
                if (QuoteVerifier.isBetter(candidate.verification(), existing.point.verification())) {
                    existing.alternates.add(asAlternate(existing.point));
                    existing.point = candidate;
                } else {
                    existing.alternates.add(asAlternate(candidate));
                }
                return;
            }
        }
        // No near-duplicate: the candidate becomes a new entry at the end, which is what reduceAt
        // counts as new.
        mergedPoints.add(new MutablePoint(candidate));
    }

    private ProvenancedRequiredPoint.AlternateLocation asAlternate(ProvenancedRequiredPoint point) {
        // An alternate keeps only location data and the verification name; the absorbed point's
        // text and category are discarded.
        return new ProvenancedRequiredPoint.AlternateLocation(point.sourceDocumentId(),
                point.paragraphStart(), point.paragraphEnd(), point.quote(), point.verification().name());
    }

    /**
     * Converted-source gate: a verified quote stands only when it has a letter or digit and it
     * contains, or is contained in, an authored string of one of its matched paragraphs;
     * otherwise it becomes UNVERIFIED.
     */
    static QuoteVerifier.QuoteVerification authoredSpanCheck(
            QuoteVerifier.QuoteVerification verification,
            Map<Integer, List<String>> authoredStringsByOrdinal) {
        // Matches that are already unverified pass through untouched.
        if (verification.verification() == RequirementVerification.UNVERIFIED) {
            return verification;
        }
        String quote = verification.matchedQuote();
        // A matched quote made only of punctuation or whitespace is demoted even though the base
        // verifier matched it.
        if (!hasLetterOrDigit(quote)) {
            return QuoteVerifier.QuoteVerification.unverified(quote);
        }
        // Only authored strings of paragraphs inside the match's range count; an ordinal with no
        // record contributes nothing.
        for (int ordinal = verification.paragraphStart(); ordinal <= verification.paragraphEnd(); ordinal++) {
            for (String authored : authoredStringsByOrdinal.getOrDefault(ordinal, List.of())) {
                if (! hasLetterOrDigit(authored)) {
                    continue;
                }
                // Bidirectional: the quote may lie inside an authored string, or an authored
                // string may lie inside the quote.
                if (containsAfterNormalization(authored, quote)
                        || containsAfterNormalization(quote, authored)) {
                    // Example: a quote "offerors shall submit two copies" matched over paragraphs
                    // 3..3 stands when paragraph 3 holds the authored string "All offerors shall
                    // submit two copies"; if paragraph 3 held only "Section L", neither contains
                    // the other and the quote becomes UNVERIFIED.
                    return verification;
                }
            }
        }
        // No authored string in the matched range overlapped the quote.
        return QuoteVerifier.QuoteVerification.unverified(quote);
    }

    // Strings without any letter or digit never count as a match.
    private static boolean hasLetterOrDigit(String text) {
        return text != null && text.chars().anyMatch(Character::isLetterOrDigit);
    }

    /** Normalized containment, delegating to the quote verifier. */
    private static boolean containsAfterNormalization(String text, String fragment) {
        // Wraps the text as a single throwaway paragraph (ordinal 0) so containment follows the
        // same matching rules as quote verification; any result other than UNVERIFIED counts as
        // contained.
        return QuoteVerifier.verify(fragment, List.of(
                new ParagraphBatch.BatchParagraph(0, text, null))).verification()
                != RequirementVerification.UNVERIFIED;
    }

    private static UnaryOperator<QuoteVerifier.QuoteVerification> authoredSpanCheckFor(
            ConvertedOutlineSource converted) {
        // Built once per document and only read afterwards by the concurrent batch tasks sharing
        // the returned operator; a repeated ordinal keeps the last record's strings.
        Map<Integer, List<String>> authoredStringsByOrdinal = new HashMap<>();
        for (OutlineSourceRecord sourceRecord : converted.records()) {
            authoredStringsByOrdinal.put(sourceRecord.ordinal(), sourceRecord.authoredStrings());
        }
        return verification -> authoredSpanCheck(verification, authoredStringsByOrdinal);
    }

    private ProvenancedRequiredPoint toPoint(ProvenancePointSpec spec,
                                             QuoteVerifier.QuoteVerification verification,
                                             Integer documentId) {
        // Prefer the matched paragraph's section reference over the LLM-reported origin.
        String sectionRef = StringUtils.defaultIfBlank(verification.sectionRef(), spec.origin());
        // llmOrigin keeps the model's origin even when sectionRef comes from the matched
        // paragraph; alternates start empty and are filled only by mergeDedupPoint.
        return new ProvenancedRequiredPoint(spec.text(), category(spec), spec.origin(), verification.matchedQuote(),
                documentId, verification.paragraphStart(), verification.paragraphEnd(), sectionRef,
                verification.pageNumber(), verification.verification(), List.of());
    }

    private String category(ProvenancePointSpec spec) {
        return StringUtils.defaultIfBlank(spec.category(), DEFAULT_CATEGORY);
    }

    /** Appends a section's content under the running cap, recording anything dropped or skipped whole. */
    private void appendSection(Map<String, StringBuilder> mergedSections, String name, String content,
                               SectionCapTracker capTracker) {
        // Blank names or contents are skipped without being recorded as dropped.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(content)) {
            return;
        }
        // Creating the entry before the cap check fixes the section name's first-seen position in
        // the LinkedHashMap.
        StringBuilder sb = mergedSections.computeIfAbsent(name, k -> new StringBuilder());
        if (sb.length() >= MAX_CHARS_PER_SECTION) {
            // Section already full: the whole new content is counted as dropped.
            capTracker.recordDropped(name, content.length());
            return;
        }
        // Contributions from different batches are separated by a blank line, and the separator
        // counts toward the cap.
        if (!sb.isEmpty()) {
            sb.append("\n\n");
        }
        int remaining = Math.max(0, MAX_CHARS_PER_SECTION - sb.length());
        if (content.length() <= remaining) {
            sb.append(content);
        } else {
            // Example: a buffer at 95,990 chars gets "\n\n" and reaches 95,992, leaving 8; a
            // 20-char content keeps its first 8 chars and records 12 dropped.
            sb.append(content, 0, remaining);
            capTracker.recordDropped(name, content.length() - remaining);
        }
    }

    private Map<String, String> finalizeSections(Map<String, StringBuilder> mergedSections) {
        // Keeps first-seen section order.
        Map<String, String> sections = new LinkedHashMap<>();
        mergedSections.forEach((name, sb) -> sections.put(name, sb.toString()));
        return sections;
    }

    /** Drops provenance so the legacy RequiredPoint-based paths and the response DTO keep working in parallel. */
    private List<RequiredPoint> toLegacyPoints(List<ProvenancedRequiredPoint> points) {
        List<RequiredPoint> legacy = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++) {
            ProvenancedRequiredPoint p = points.get(i);
            // Legacy ids follow the final merged order, rp1, rp2 and so on; of the provenance,
            // only sectionRef survives.
            legacy.add(new RequiredPoint("rp" + (i + 1), p.text(), p.sectionRef(), p.category()));
        }
        return legacy;
    }

    /**
     * Bounds how many of a document's batches are in flight: the permit is acquired on the
     * submitting thread before submission, so at most {@link #MAX_IN_FLIGHT_BATCHES} run at a
     * time, and it is released when the batch finishes or the submission is rejected.
     */
    private Future<BatchAttempt> submitBounded(Semaphore inFlight,
                                               OutlineRunRecorder.Segment segment,
                                               Integer outlineId,
                                               ParagraphBatch batch,
                                               Integer documentId,
                                               DocumentFrame frame,
                                               SystemAiSettingsResolvedDto aiSettings,
                                               UnaryOperator<QuoteVerifier.QuoteVerification> quoteCheck,
                                               String typeLibrary) {
        // Acquiring before submit means a 20-batch document hands at most 8 tasks to the executor
        // at a time; the ninth submission waits until one of them finishes.
        try {
            inFlight.acquire(); // blocking the submitting thread is the intended back-pressure
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Never submitted — return a future that fails when drained.
            log.warn("Provenanced organizer interrupted; batch {}-{} for documentId={} was never submitted",
                    batch.startIndex(), batch.endIndex(), documentId);
            // Surfaces as an ExecutionException in awaitAndReduce, where the batch is counted as
            // failed. With the interrupt flag set, later acquire calls throw at once, so the
            // remaining batches take this path quickly.
            return CompletableFuture.failedFuture(e);
        }
        try {
            // The task is wrapped by LlmProviderPins.propagating before submission; the finally
            // releases the permit whether mapAndVerifyBatch returns or throws.
            return llmSubCallExecutor.submit(LlmProviderPins.propagating(() -> {
                try {
                    return mapAndVerifyBatch(segment, outlineId, batch, documentId, frame, aiSettings,
                            quoteCheck, typeLibrary);
                } finally {
                    inFlight.release();
                }
            }));
        } catch (RuntimeException e) {
            inFlight.release(); // submit() rejected the task — it will never run, its permit must not leak
            throw e;
        }
    }

    /**
     * Charges a document whose read was incomplete: the batches it produced plus the unread
     * paragraphs scaled against the read ones (rounded up), or one lost batch when the read
     * produced nothing.
     */
    private int chargeLostDocument(OutlineRunRecorder.Segment segment, Integer outlineId, Integer documentId,
                                   ParagraphReadResult read, int batchesProduced) {
        // The degrade is recorded for every incomplete read, including the one-lost-batch case
        // below.
        outlineMetrics.recordDegrade(OutlineMetrics.Degrade.PARTIAL_DOCUMENT_READ);
        runRecorder.recordDegrade(segment, OutlineMetrics.Degrade.PARTIAL_DOCUMENT_READ);
        // Nothing read, or no batches produced: the document counts as exactly one lost batch.
        if (read.paragraphsRead() <= 0 || batchesProduced == 0) {
            log.warn("Charging documentId={} as one lost batch: its read produced nothing", documentId);
            return 1;
        }
        // With no expected count available, unread batches are taken as equal to produced ones.
        // Otherwise they are scaled: 60 paragraphs read into 4 batches with 30 missed gives
        // ceil(30 × 4 / 60) = 2, so 4 + 2 = 6 batches are charged.
        int unreadBatches = read.paragraphsExpected().isEmpty()
                ? batchesProduced
                : (int) Math.ceil((double) read.paragraphsMissed()
                        * batchesProduced / read.paragraphsRead());
        log.warn("Charging {} lost batch(es) for documentId={} ({} read, {} unread; {} of {} paragraphs read)",
                batchesProduced + unreadBatches, documentId, batchesProduced, unreadBatches,
                read.paragraphsRead(), ProposalDocumentStreamingService.describeExpected(read));
        // The produced batches are charged too, since none of them was submitted.
        return batchesProduced + unreadBatches;
    }

    /**
     * Fails the organize phase when the share of batches that could not be analyzed exceeds
     * {@code maxFailedBatchRatio}; runs with fewer than {@link #MIN_BATCHES_FOR_THRESHOLD_CHECK}
     * batches are not checked.
     */
    private void failIfLossExceedsThreshold(int totalBatches, BatchFailureTally failures) {
        // Example: 8 batches with 3 failed gives 0.375, above the 0.25 default, so the run throws.
        // 2 of 8 is exactly 0.25 and passes, since the ratio must exceed the limit, and 3 of 3
        // failed passes because 3 is below MIN_BATCHES_FOR_THRESHOLD_CHECK.
        int failedBatches = failures.total();
        if (totalBatches < MIN_BATCHES_FOR_THRESHOLD_CHECK || failedBatches == 0) {
            return;
        }
        if ((double) failedBatches / totalBatches > maxFailedBatchRatio) {
            log.warn("Provenanced organize failed: {} of {} document segments could not be analyzed ({})",
                    failedBatches, totalBatches, failures);
            // The thrown exception is built by the tally from its per-reason counts and the run's
            // total.
            throw failures.lossException(totalBatches);
        }
    }

    private String resolveParagraphIdentityQuietly(Integer documentId) {
        try {
            return paragraphRepository.findParagraphIdentity(documentId);
        } catch (Exception e) {
            // A missing identity only affects extraction reuse; never fail the run over it.
            log.warn("Could not resolve paragraph identity for documentId={}: {}", documentId, e.getMessage());
            return null;
        }
    }

    /**
     * Null-tolerant minimum: a null candidate keeps current, and a null current takes the
     * candidate.
     */
    private OffsetDateTime earliest(OffsetDateTime current, OffsetDateTime candidate) {
        if (candidate == null) {
            return current;
        }
        return current == null || candidate.isBefore(current) ? candidate : current;
    }

    private void emitReuse(BiConsumer<ProposalOutlineEventType, String> notify, Integer documentId,
                           int batchTotal, int requirementsFound) {
        // Serialization failures and exceptions thrown by notify itself are both caught, so a
        // progress problem never stops extraction.
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("documentId", documentId);
            // The replayed document is reported as finished: batchCurrent equals batchTotal.
            payload.put("batchCurrent", batchTotal);
            payload.put("batchTotal", batchTotal);
            payload.put("requirementsFound", requirementsFound);
            payload.put("reused", true);
            payload.put("message", "Reusing requirements already extracted from this document");
            notify.accept(ProposalOutlineEventType.DOCUMENT_PROGRESS, objectMapper.writeValueAsString(payload));
        } catch (Exception e) {
            log.warn("Failed to serialize extraction-reuse progress: {}", e.getMessage());
        }
    }

    private void emitProgress(BiConsumer<ProposalOutlineEventType, String> notify, Integer documentId,
                              int batchCurrent, int batchTotal, int requirementsFound,
                              List<Map<String, String>> newRequirements) {
        // As with emitReuse, any failure here is logged and swallowed.
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("documentId", documentId);
            payload.put("batchCurrent", batchCurrent);
            payload.put("batchTotal", batchTotal);
            payload.put("requirementsFound", requirementsFound);
            // Text and category of each point this batch newly added; omitted when there are none.
            if (newRequirements != null && !newRequirements.isEmpty()) {
                payload.put("newRequirements", newRequirements);
            }
            payload.put("message", "Extracting requirements — batch " + batchCurrent + " of " + batchTotal);
            notify.accept(ProposalOutlineEventType.DOCUMENT_PROGRESS, objectMapper.writeValueAsString(payload));
        } catch (Exception e) {
            log.warn("Failed to serialize provenanced organizer progress: {}", e.getMessage());
        }
    }

    /** Mutable accumulator for a merged point and its alternate locations. */
    private static final class MutablePoint {
        /**
         * Replaced in place when a better-verified duplicate arrives; alternates only ever grow.
         */
        private ProvenancedRequiredPoint point;
        private final List<ProvenancedRequiredPoint.AlternateLocation> alternates = new ArrayList<>();

        private MutablePoint(ProvenancedRequiredPoint point) {
            this.point = point;
        }

        /**
         * Each call builds a new record with an unmodifiable copy of the alternates at that
         * moment, so later merges do not change a point already frozen.
         */
        private ProvenancedRequiredPoint freeze() {
            return new ProvenancedRequiredPoint(point.text(), point.category(), point.llmOrigin(),
                    point.quote(), point.sourceDocumentId(), point.paragraphStart(), point.paragraphEnd(),
                    point.sectionRef(), point.pageNumber(), point.verification(), List.copyOf(alternates));
        }
    }

    /** One batch's LLM reply: its sections and required points. */
    record ProvenanceLlmResponse(Map<String, String> sections,
                                 List<ProvenancePointSpec> requiredPoints) {
    }

    /** One extracted requirement as reported by the model, before quote verification. */
    record ProvenancePointSpec(String text, String quote, String origin, String category) {
    }

    /** Result of one organizer-LLM interaction for a batch. {@code lossy} means a recovered partial answer was kept. */
    private record LlmBatchResult(ProvenanceLlmResponse response, boolean lossy, BatchFailureTally.Reason failure) {
        /**
         * Three states: complete (not lossy, no failure), salvaged (lossy, no failure, built
         * directly in callOrganizerLlm) and failed (null response with a reason).
         */
        static LlmBatchResult complete(ProvenanceLlmResponse response) {
            return new LlmBatchResult(response, false, null);
        }

        static LlmBatchResult failed(BatchFailureTally.Reason reason) {
            return new LlmBatchResult(null, false, reason);
        }
    }

    /** Batched repair reply: the same requirement texts with a corrected verbatim quote each. */
    record RepairLlmResponse(List<RepairedQuote> repairedQuotes) {
    }

    /** One repaired quote, keyed back to its point by the unchanged requirement text. */
    record RepairedQuote(String text, String quote) {
    }
}
