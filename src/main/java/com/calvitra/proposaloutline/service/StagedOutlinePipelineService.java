/*
 * Runs outline generation as three asynchronous stages: classify the source documents, organize
 * and extract requirements with a structure plan, then generate the outline. Between stages the
 * outline waits at user review gates, unless the gates feature flag is off. Every stage body goes
 * through dispatchStage onto one fixed-size executor and runs under an idle heartbeat with the
 * outline provider pinned. Writes go through updates keyed by the attempt run id, so work from an
 * attempt that no longer holds the outline is dropped rather than written. The processing status
 * acts as a compare-and-set state machine (PENDING, CLASSIFYING, AWAITING_TYPE_REVIEW, EXTRACTING,
 * AWAITING_REQ_REVIEW, GENERATING, with FAILED from any stage). Gate answers, confirms, retries
 * and re-extractions each lock the outline row, check the expected status and claim the next one
 * before they dispatch or write.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.common.ContextManager;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutline;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineClarification;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineDocument;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineRequirement;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.llmconfig.service.LlmProviderPins;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.proposaloutline.dto.ClarificationDecision;
import com.calvitra.proposaloutline.dto.ClarificationGate;
import com.calvitra.proposaloutline.dto.DocumentClassification;
import com.calvitra.proposaloutline.dto.GateAnswersResponseDto;
import com.calvitra.proposaloutline.dto.OpenEndedClassification;
import com.calvitra.proposaloutline.dto.OrganizedDocument;
import com.calvitra.proposaloutline.dto.OutlineClarificationAnswer;
import com.calvitra.proposaloutline.dto.OutlineRunMetrics;
import com.calvitra.proposaloutline.dto.OutlineStage;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.ProvenancedRequiredPoint;
import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.RequirementOrigin;
import com.calvitra.proposaloutline.dto.RequirementRelevance;
import com.calvitra.proposaloutline.dto.RequirementStatus;
import com.calvitra.proposaloutline.dto.RequirementVerification;
import com.calvitra.proposaloutline.dto.StructureConfirmRequestDto;
import com.calvitra.proposaloutline.dto.StructureProposal;
import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.proposaloutline.exception.OutlineConflictException;
import com.calvitra.proposaloutline.exception.OutlineErrorCode;
import com.calvitra.proposaloutline.exception.OutlineFailure;
import com.calvitra.proposaloutline.exception.OutlineFailureClassifier;
import com.calvitra.proposaloutline.exception.OutlineNotConfiguredException;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.exception.OutlineServiceBusyException;
import com.calvitra.proposaloutline.exception.OutlineSourceException;
import com.calvitra.proposaloutline.exception.UnassociatedOutlineException;
import com.calvitra.proposaloutline.frame.DocumentFrame;
import com.calvitra.proposaloutline.frame.OutlineDocumentType;
import com.calvitra.proposaloutline.owner.OutlineOwner;
import com.calvitra.proposaloutline.owner.OutlineOwnerResolverRegistry;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.proposaloutline.repository.OutlineExtractionCacheRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineClarificationRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineDocumentRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRequirementRepository;
import com.calvitra.proposaloutline.source.ConvertedOutlineSource;
import com.calvitra.proposaloutline.strategy.GenerationResult;
import com.calvitra.proposaloutline.strategy.ProposalOutlineCreationStrategy;
import com.calvitra.proposaloutline.strategy.ProposalOutlineStrategyFactory;
import com.calvitra.sse.api.RunReference;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stage runner for the staged pipeline. Splits outline generation into three user-gated stages
 * with a Requirements Document in between:
 *
 * <ul>
 *   <li><b>Stage 1</b> {@link #startStage1Async} — per-document classification, persisted
 *       as {@code proposal_outline_document} rows, emit {@code TYPE_REVIEW_READY}, park at
 *       {@code AWAITING_TYPE_REVIEW}.
 *   <li><b>Stage 2</b> {@link #runStage2} — organize + extract into
 *       {@code proposal_outline_requirement} rows plus the organized snapshot, derive a structure
 *       plan, emit {@code REQ_REVIEW_READY}, park at {@code AWAITING_REQ_REVIEW}.
 *   <li><b>Stage 3</b> {@link #runStage3} — rebuild the catalog + curated requirements from rows,
 *       generate via the dynamic strategy, persist with the structure plan and links.
 * </ul>
 *
 * <p>{@link #confirmGate} claims the gate's exit status synchronously and runs the stage body
 * asynchronously on a bounded executor. A full queue rejects: the status is reverted to the prior
 * gate state and the caller gets an {@link OutlineServiceBusyException}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StagedOutlinePipelineService {

    // Constructor-injected collaborators (Lombok @RequiredArgsConstructor).
    private final ProposalOutlineRepository outlineRepository;
    /**
     * One row per source document of an outline. The recorded document ids from this repository
     * feed the readability checks, the follow-up samples, the retry corpus and the re-extraction
     * corpus, so stage 1's rows define which documents every later stage works on.
     */
    private final ProposalOutlineDocumentRepository documentRepository;
    /**
     * Numbered question rounds per gate. findMaxRound serves three purposes: it numbers the next
     * round, it is passed to the planner as the prior-round count, and it enforces the follow-up
     * cap in evaluateFollowUp.
     */
    private final ProposalOutlineClarificationRepository clarificationRepository;
    /**
     * Builds the classification samples and checks that sources can be read. The checks run both
     * on the executor, before each stage body, and on the request path, when gate answers are
     * recorded.
     */
    private final ProposalDocumentStreamingService streamingService;
    private final DocumentClassifierService classifierService;
    /**
     * Resolves the AI settings that are handed to every model call in a stage. It also reports
     * whether any provider is configured for outlines, which requireLlmConfigured checks before a
     * gate claim or a retry.
     */
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;

    /** Message used when the executor queue is full and the dispatch is rejected. */
    static final String SERVICE_BUSY_MESSAGE =
            "Outline generation is at capacity. Please try again in a few minutes.";

    /** Stage outcome: the stage completed. */
    static final String OUTCOME_OK = "ok";
    /** Stage/run outcome: the stage failed. */
    static final String OUTCOME_FAILED = "failed";
    /** Run outcome: the pipeline completed. */
    static final String OUTCOME_COMPLETED = "completed";
    /** Run trigger: stages 1–3 of the pipeline. */
    static final String TRIGGER_PIPELINE = "pipeline";
    /** Run trigger: the attempt was entered through {@link #recordGateAnswers}. */
    static final String TRIGGER_GATE_ANSWERS = "gate_answers";

    /** Cap on unverified quotes sampled into the REQ_REVIEW brief. */
    private static final int MAX_UNVERIFIED_SAMPLES = 5;
    /**
     * Key passed to OutlineFieldTruncator with each requirement's section reference.
     * toRequirementRows cuts that reference to 100 characters before the row is stored.
     */
    private static final String FIELD_SECTION_REF = "section_ref";

    /**
     * Key passed to OutlineFieldTruncator with document type labels. Both the classifier's
     * free-form label and a user's free-form override are cut to 300 characters under this key.
     */
    private static final String FIELD_DOC_TYPE_LABEL = "doc_type_label";

    /** SSE {@code DOCUMENT_PROGRESS} payload once stage 2 starts. */
    private static final String EXTRACTION_STARTING_PAYLOAD = "{\"requirementsFound\":0}";

    /** User-facing message emitted when generation begins. */
    private static final String GENERATING_OUTLINE_MESSAGE = "Generating your outline";

    /** Heartbeat emitted during a long-quiet stage body. */
    private static final String STILL_WORKING_MESSAGE =
            "Still working — this can take a few minutes for larger documents. Hang tight.";

    /**
     * Every lock-and-verify step in this class runs inside one execute callback of this template.
     * A row lock taken through the repositories is therefore held only until that callback's
     * transaction ends, and never across a model call or a source fetch.
     */
    @Autowired
    @Lazy
    private TransactionTemplate transactionTemplate;

    /**
     * Serializes every JSONB column written here (characterization, organized snapshot, structure
     * plan, rounds, answers) and every SSE payload. It also reads those columns back in stage 3
     * and in the follow-ups.
     */
    @Autowired
    @Lazy
    private ObjectMapper objectMapper;

    /**
     * Checked after classification, after extraction and after generation. An outage that starts
     * mid-stage then fails the stage instead of parking the user at a gate or completing the
     * outline.
     */
    @Autowired
    @Lazy
    private LlmFeatureGate llmFeatureGate;

    /** Outline ↔ attempt binding. */
    @Autowired
    @Lazy
    private OutlineAttemptResolver attemptResolver;

    /**
     * Decides whether a gate should ask another clarification round, for both gates. It also reads
     * the answered type-review rounds back into an override for the primary document.
     */
    @Autowired
    @Lazy
    private OutlineGatePlannerService gatePlannerService;

    /**
     * Requirement rows for an outline. Stage 2 replaces them wholesale; stage 3 and the REQ_REVIEW
     * follow-up read back only the active ones.
     */
    @Autowired
    @Lazy
    private ProposalOutlineRequirementRepository requirementRepository;

    /**
     * Organizes and extracts the corpus into provenanced points and organized sections. It reports
     * which documents reused a cached extraction, and forwards progress through the notifier it is
     * given.
     */
    @Autowired
    @Lazy
    private ProvenancedDocumentOrganizerService provenancedOrganizerService;

    /**
     * Resolves the document frame from the primary document. Stage 2 calls it for extraction and
     * scoring, and stage 3 calls it again, after any type-review override, for generation.
     */
    @Autowired
    @Lazy
    private FrameResolutionService frameResolutionService;

    /**
     * Proposes the grouping shown at the requirements gate. Stage 2 falls back to the flat
     * structure when this call throws.
     */
    @Autowired
    @Lazy
    private StructureProposalService structureProposalService;

    /**
     * Read on every call to userGatesEnabled, so each stage decides at its own end whether to park
     * at a gate or run on.
     */
    @Autowired
    @Lazy
    private FeatureFlagService featureFlagService;

    /**
     * Maps the model's free-form categories to the workspace's requirement type ids. It also
     * supplies the active type names the organizer may pick from.
     */
    @Autowired
    @Lazy
    private RequirementTypeResolver requirementTypeResolver;

    /**
     * Used in this class only by typeNamesFor, to turn requirement type ids into type names.
     */
    @Autowired
    @Lazy
    private OutlineRequirementDtoMapper requirementDtoMapper;

    /**
     * Scores the relevance of extracted points after they are persisted. Its result is matched to
     * requirement rows by position.
     */
    @Autowired
    @Lazy
    private RequirementRelevanceScoringService relevanceScoringService;

    /** Stage/run measurement instruments. */
    @Autowired
    @Lazy
    private OutlineMetrics outlineMetrics = new OutlineMetrics(new SimpleMeterRegistry());

    /**
     * When Spring injects the bean, the injected proxy replaces this initial instance. The
     * initializer only serves instances built without injection, as with the metrics fields next
     * to it.
     */
    @Autowired
    @Lazy
    private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    /**
     * Cached per-document extractions. reExtract deletes the corpus's entries so the re-run
     * extracts again rather than reusing them.
     */
    @Autowired
    @Lazy
    private OutlineExtractionCacheRepository cacheRepository;

    /**
     * Computes node count, depth and coverage of a finished outline for the run record. As with
     * the fields above, an injected bean replaces this initial instance.
     */
    @Autowired
    @Lazy
    private OutlineMetricsCalculator metricsCalculator = new OutlineMetricsCalculator();

    /** Resume checkpoints for organized content. */
    @Autowired
    @Lazy
    private OutlineGenerationCheckpointStore checkpointStore;

    /**
     * Turns an owner type and id into an OutlineOwner. Every lookup of the outline by owner goes
     * through it.
     */
    @Autowired
    @Lazy
    private OutlineOwnerResolverRegistry ownerResolverRegistry;

    /**
     * Opens attempt runs, hands out notifiers bound to a run, and broadcasts to a run.
     * failGateVisit uses it directly, since that path has no execution context.
     */
    @Autowired
    @Lazy
    private ProposalOutlineSseService sseService;

    /**
     * Persists the stage 3 result and completes the outline. The completion only takes effect
     * while the attempt still owns the outline.
     */
    @Autowired
    @Lazy
    private ProposalOutlineService proposalOutlineService;

    /**
     * Rebuilds the requirement-to-outline links in the same unit that completes the outline.
     */
    @Autowired
    @Lazy
    private OutlineRequirementLinkService linkService;

    /**
     * Source of the dynamic generation strategy that stage 3 always uses.
     */
    @Autowired
    @Lazy
    private ProposalOutlineStrategyFactory strategyFactory;

    /**
     * Scheduler shared by all idle heartbeats. When it is null, scheduleIdleHeartbeat schedules
     * nothing and stages run without heartbeats.
     */
    @Autowired
    @Qualifier("outlineHeartbeatScheduler")
    private ScheduledExecutorService heartbeatScheduler;

    /**
     * Both the core and the maximum thread count of the stage executor, so this many stage bodies
     * run at once. The default is 2.
     */
    @Value("${proposal.outline.staged.thread-pool-size:2}")
    private int threadPoolSize;

    /**
     * Bound on waiting stage bodies. With the defaults, two bodies run and ten wait; the
     * thirteenth dispatch is rejected with RejectedExecutionException.
     */
    @Value("${proposal.outline.staged.queue-capacity:10}")
    private int queueCapacity;

    /** Idle-heartbeat interval for the stage runner. */
    @Value("${proposal.outline.staged.idle-heartbeat-seconds:30}")
    private long idleHeartbeatSeconds;

    /**
     * Created once in init and shut down in shutdown. Every stage body of every outline in this
     * service shares it.
     */
    private ExecutorService executorService;

    /**
     * Must run before the first dispatch. The executor is null until then, and a dispatch before
     * init would fail.
     */
    @PostConstruct
    void init() {
        // Core equals max, so the zero keep-alive never applies and the pool stays fixed.
        // AbortPolicy makes a full queue throw synchronously from dispatchStage. confirmGate,
        // retryFailedStage and reExtract turn that throw into a status revert and
        // OutlineServiceBusyException; startStage1Async lets it propagate.
        executorService = new ThreadPoolExecutor(
                threadPoolSize, threadPoolSize,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueCapacity),
                new ThreadPoolExecutor.AbortPolicy());
    }

    @PreDestroy
    void shutdown() {
        // The null check covers a bean destroyed before init ran. The shutdown check makes a
        // second call a no-op.
        if (executorService != null && !executorService.isShutdown()) {
            // Queued and running stage bodies still finish, but no new dispatch is accepted. The
            // call returns without waiting for them.
            executorService.shutdown();
        }
    }

    // ---- Stage 1: stream + classify -> TYPE_REVIEW_READY ----

    /**
     * Stage 1 entry point: opens a GENERATE run segment and dispatches stage 1 asynchronously.
     */
    public void startStage1Async(OutlineOwner owner, List<Integer> documentIds,
                                 OutlineExecutionContext execution) {
        // Every stage attempt appends one segment; the returned context is scoped to it.
        OutlineExecutionContext recording = execution.recordingInto(runRecorder.begin(
                execution.outlineId(), execution.workspaceId(), OutlineRunRecorder.Trigger.GENERATE,
                execution.attemptRunId(), execution.initiator()));
        // A null id list records zero documents.
        runRecorder.recordDocumentCount(recording.runSegment(),
                documentIds == null ? 0 : documentIds.size());
        // The readability check runs on the executor before the body. Both suppliers see the same
        // documentIds list the caller passed in.
        dispatchStage(OutlineStage.CLASSIFY, recording,
                tracked -> runOnReadableSources(OutlineStage.CLASSIFY, tracked, () -> documentIds,
                        () -> runStage1(documentIds, tracked)));
    }

    /**
     * Runs on an executor thread, or inline from a retry or a re-extraction. It does nothing
     * unless the outline is PENDING under this attempt. Every exception after the claim becomes a
     * CLASSIFY failure through failStage. With gates off, the same thread carries on into stage 2
     * and stage 3.
     */
    void runStage1(List<Integer> documentIds, OutlineExecutionContext execution) {
        Integer outlineId = execution.outlineId();
        Integer workspaceId = execution.workspaceId();
        BiConsumer<ProposalOutlineEventType, String> notify = execution.notifier();
        // First transition off the hand-off status — the CAS also guards against a second stage-1
        // task racing past the already-running check.
        int claimed = outlineRepository.updateStatusIfOwned(outlineId, workspaceId,
                execution.attemptRunId(), ProcessingStatus.PENDING.toDbString(),
                ProcessingStatus.CLASSIFYING.toDbString());
        // A zero count means another task claimed the status or it changed. Nothing has been reset
        // yet, so returning leaves all state untouched.
        if (claimed == 0) {
            log.warn("outline {} no longer PENDING — skipping stale staged task", outlineId);
            return;
        }
        // Timing starts after the claim, so a stale task that returns above records no stage
        // latency.
        long startedAt = System.nanoTime();
        try {
            // Verify the dispatched attempt before resetting anything — a taken-over
            // anchor must not wipe the new owner's state.
            if (!persistIfStillOwned(execution, () -> {
                // Defensive reset so a re-run of stage 1 never leaves stale downstream state.
                requirementRepository.deleteByOutlineId(outlineId, workspaceId);
                // The count argument matches the requirement rows that remain, none after the
                // delete above. Stage 2 later passes its point count the same way.
                outlineRepository.resetRequirementRefsIfOwned(outlineId, workspaceId,
                        execution.attemptRunId(), 0);
                // With organized content cleared, resolveRetryStage routes a later GENERATE
                // failure back to EXTRACT, and stage 3 refuses to run.
                outlineRepository.updateOrganizedContentIfOwned(outlineId, workspaceId,
                        execution.attemptRunId(), null);
                // Clears any earlier structure plan. Stage 3 reads the plan, and
                // readStructureProposal treats a null plan as absent.
                outlineRepository.updateStructurePlanIfOwned(outlineId, workspaceId,
                        execution.attemptRunId(), null);
            })) {
                logTakenOver(outlineId, OutlineStage.CLASSIFY);
                return;
            }

            // STARTED is emitted only after the reset has committed under ownership.
            notify.accept(ProposalOutlineEventType.STARTED, "Reading your documents");

            // Resolved once for the whole stage and handed to every per-document classification
            // and to the type-review agent.
            SystemAiSettingsResolvedDto aiSettings =
                    llmFeatureProviderResolver.resolve(LlmFeature.PROPOSAL_OUTLINE);
            // One classifier call per document, in order, with no transaction or lock held. A
            // throw here fails the stage before any document row is written.
            List<ProposalOutlineDocument> rows =
                    classifyDocuments(outlineId, execution.runSegment(), documentIds, workspaceId,
                            aiSettings);

            // An outage during classification must fail before it reaches the user.
            requireOutlineGenerationAvailable();
            // The whole write set goes under the ownership guard — a taken-over anchor
            // discards it instead of writing into the new owner's state.
            if (!persistIfStillOwned(execution, () -> {
                // Delete then insert in one guarded transaction, so a re-run replaces the
                // outline's document rows instead of adding to them.
                documentRepository.deleteByOutlineId(outlineId, workspaceId);
                documentRepository.batchInsert(rows);
            })) {
                logTakenOver(outlineId, OutlineStage.CLASSIFY);
                return;
            }

            // When the gates are off, the stage's success is recorded before stage 2 runs inline.
            // autoConfirmTypeReview then makes its own status move.
            if (!userGatesEnabled()) {
                // Single-pass behaviour: no type-review wait — every document is confirmed with its
                // detected type and stage 2 runs straight away.
                recordStage(execution, OutlineStage.CLASSIFY, OUTCOME_OK, startedAt);
                autoConfirmTypeReview(rows, execution);
                return;
            }

            // Unlike the per-document samples used by classifyDocuments, this single sample covers
            // the whole corpus and goes to the type-review agent.
            String corpusSample = streamingService.buildClassificationSample(documentIds, 1);
            // The result is null when the agent does not ask. The payload below then carries a
            // null block.
            String blockJson = persistTypeReviewRoundIfAsked(execution, rows, corpusSample, aiSettings);

            // Hand-off to the user: only a status we still own moves and emits.
            int parked = outlineRepository.updateStatusIfOwned(outlineId, workspaceId, execution.attemptRunId(),
                    ProcessingStatus.CLASSIFYING.toDbString(), ProcessingStatus.AWAITING_TYPE_REVIEW.toDbString());
            if (parked == 0) {
                log.warn("outline {} left CLASSIFYING before parking (reaped?) — abandoning stage 1", outlineId);
                return;
            }
            // Emitted only after the park succeeded, so a client never gets TYPE_REVIEW_READY for
            // an outline still in CLASSIFYING.
            notify.accept(ProposalOutlineEventType.TYPE_REVIEW_READY, typeReviewPayload(rows, blockJson));
            recordStage(execution, OutlineStage.CLASSIFY, OUTCOME_OK, startedAt);
            // PARKED closes this segment. The confirm that leaves the gate opens a new segment in
            // claimGateInTransaction.
            runRecorder.finish(execution.runSegment(), OutlineRunRecorder.Outcome.PARKED, null, null);
        } catch (Exception e) {
            // Latency is recorded as failed even when failStage then discards the failure because
            // a newer attempt owns the outline.
            recordStage(execution, OutlineStage.CLASSIFY, OUTCOME_FAILED, startedAt);
            failStage(execution, OutlineStage.CLASSIFY, e);
        }
    }

    /** Open-ended classification for each document (highest-confidence document is primary). */
    private List<ProposalOutlineDocument> classifyDocuments(Integer outlineId,
                                                            OutlineRunRecorder.Segment segment,
                                                            List<Integer> documentIds,
                                                            Integer workspaceId,
                                                            SystemAiSettingsResolvedDto aiSettings) {
        List<ProposalOutlineDocument> rows = new ArrayList<>();
        // Position of the document that will be marked primary.
        int bestIndex = 0;
        // Starting below any real confidence, so the first document always takes the lead, even at
        // confidence 0.
        double bestConfidence = -1.0;
        for (Integer documentId : documentIds) {
            String sample = streamingService.buildClassificationSample(List.of(documentId), 1);
            OpenEndedClassification openEnded =
                    classifierService.classifyOpenEnded(outlineId, segment, sample, aiSettings);
            DocumentClassification classification = openEnded.classification();

            ProposalOutlineDocument row = new ProposalOutlineDocument();
            row.setProposalOutlineId(outlineId);
            row.setNextgenDocumentId(documentId);
            row.setWorkspaceId(workspaceId);
            // When the doc doesn't fit a known type, leave doc_type null and carry the model's
            // free-form label instead; known archetypes still pin the enum.
            row.setDocTypeKey(openEnded.hasArchetype() ? classification.type().name() : null);
            // Uses the free-form label unless it is blank, and the archetype's label otherwise,
            // cut to 300 characters.
            row.setDocTypeLabel(OutlineFieldTruncator.truncateField(FIELD_DOC_TYPE_LABEL,
                    StringUtils.defaultIfBlank(openEnded.freeFormLabel(), classification.type().label()), 300));
            // BigDecimal.valueOf reads the double's decimal form, so 0.8765 rounds HALF_UP to
            // 0.877 and 0.8764 to 0.876.
            row.setConfidence(BigDecimal.valueOf(classification.confidence()).setScale(3, RoundingMode.HALF_UP));
            row.setCharacterization(characterizationJsonb(openEnded));
            // Every row starts out non-primary and unconfirmed. The primary is picked after the
            // loop, and confirmation happens in applyTypeReviewEffects.
            row.setIsPrimary(false);
            row.setUserConfirmed(false);
            // Strict comparison, so a tie keeps the earlier document. For confidences 0.6, 0.9 and
            // 0.9, the row at index 1 becomes primary.
            if (classification.confidence() > bestConfidence) {
                bestConfidence = classification.confidence();
                bestIndex = rows.size();
            }
            rows.add(row);
        }
        // Exactly one row is primary. This needs at least one document id; with none, get throws
        // and the caller's catch fails the stage.
        rows.get(bestIndex).setIsPrimary(true);
        return rows;
    }

    /**
     * Carries the classifier's candidates / reason / free-form label / signals as the document's
     * characterization.
     */
    private JSONB characterizationJsonb(OpenEndedClassification openEnded) {
        // Any serialization failure returns null, so the row is stored without a characterization
        // instead of failing classification.
        try {
            // An insertion-ordered map keeps the JSON keys in this order.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("candidates", openEnded.classification().candidates());
            payload.put("reason", openEnded.classification().reason());
            payload.put("label", openEnded.freeFormLabel());
            payload.put("signals", openEnded.signals());
            return JSONB.valueOf(objectMapper.writeValueAsString(payload));
        } catch (Exception e) {
            log.warn("Failed to serialize document classification characterization: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Stage 1's clarification step: runs the type-review agent and, when it asks, persists the next
     * round, returning the block JSON to attach to {@code TYPE_REVIEW_READY}.
     */
    private String persistTypeReviewRoundIfAsked(OutlineExecutionContext execution,
                                                 List<ProposalOutlineDocument> rows, String sample,
                                                 SystemAiSettingsResolvedDto aiSettings)
            throws Exception {
        Integer outlineId = execution.outlineId();
        Integer workspaceId = execution.workspaceId();
        // The current highest round for TYPE_REVIEW is passed as the prior-round count, so on a
        // re-run the agent can see how far the gate's questions got.
        ClarificationDecision decision = gatePlannerService.evaluateTypeReview(outlineId, execution.runSegment(), rows,
                sample, clarificationRepository.findMaxRound(outlineId, workspaceId, ClarificationGate.TYPE_REVIEW),
                aiSettings);
        // A round is written only when the decision exists, asks, and carries a block. Any other
        // case returns null and writes no round.
        if (decision != null && decision.shouldAsk() && decision.block() != null) {
            String blockJson = objectMapper.writeValueAsString(decision.block());
            ProposalOutlineClarification round = new ProposalOutlineClarification();
            round.setProposalOutlineId(outlineId);
            round.setWorkspaceId(workspaceId);
            round.setGate(ClarificationGate.TYPE_REVIEW.name());
            round.setBlock(JSONB.valueOf(blockJson));
            createRoundIfStillOwned(round, execution, ClarificationGate.TYPE_REVIEW);
            return blockJson;
        }
        return null;
    }

    /**
     * Ownership guard for the round-creating paths: a take-over discards the round write.
     */
    private void createRoundIfStillOwned(ProposalOutlineClarification round,
                                         OutlineExecutionContext execution,
                                         ClarificationGate gate) {
        // Maps TYPE_REVIEW to CLASSIFY and any other gate to EXTRACT for the log, matching the
        // stage that creates that gate's rounds.
        if (!persistIfStillOwned(execution,
                () -> createRoundWithRetry(round, execution.outlineId(), execution.workspaceId(), gate))) {
            logTakenOver(execution.outlineId(), gate == ClarificationGate.TYPE_REVIEW
                    ? OutlineStage.CLASSIFY : OutlineStage.EXTRACT);
        }
    }

    /**
     * One retry on a {@code (gate, round)} collision (concurrent creation race): re-read the max round
     * and write once more.
     */
    private void createRoundWithRetry(ProposalOutlineClarification round, Integer outlineId, Integer workspaceId,
                                      ClarificationGate gate) {
        // The round number is the current maximum plus one: with round 1 stored, this writes round
        // 2.
        round.setRound(clarificationRepository.findMaxRound(outlineId, workspaceId, gate) + 1);
        try {
            clarificationRepository.create(round);
        } catch (DuplicateKeyException e) {
            log.info("Concurrent clarification round creation for outline {} — retrying once", outlineId);
            // A saved POJO carries its generated id; clear it for the re-write.
            round.setId(null);
            round.setAskedAt(null);
            // Re-read after the collision, so the retry takes the number after whichever round won
            // the race.
            round.setRound(clarificationRepository.findMaxRound(outlineId, workspaceId, gate) + 1);
            clarificationRepository.create(round);
        }
    }

    /**
     * Builds the TYPE_REVIEW_READY payload: one entry per document, then the block. The block is a
     * String, so it appears in the payload as an escaped JSON string, not a nested object, and as
     * null when no round was asked.
     */
    private String typeReviewPayload(List<ProposalOutlineDocument> rows, String blockJson) throws Exception {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("documents", rows.stream().map(row -> {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("nextgenDocumentId", row.getNextgenDocumentId());
            doc.put("docTypeKey", row.getDocTypeKey());
            doc.put("docTypeLabel", row.getDocTypeLabel());
            doc.put("confidence", row.getConfidence());
            doc.put("isPrimary", row.getIsPrimary());
            return doc;
        }).toList());
        payload.put("block", blockJson);
        return objectMapper.writeValueAsString(payload);
    }

    /** Per-stage latency + outcome into the measurement instruments. */
    private void recordStage(OutlineExecutionContext execution, OutlineStage stage, String outcome, long startedAtNanos) {
        // Measures from the moment the stage claimed its status, including every model call and
        // write since.
        Duration elapsed = Duration.ofNanos(System.nanoTime() - startedAtNanos);
        // Tagged with the current gate setting, so gated and single-pass latencies can be told
        // apart.
        outlineMetrics.recordStage(stage, outcome, userGatesEnabled(), elapsed);
        runRecorder.recordStage(execution.runSegment(), stage, elapsed);
    }

    /** Verification counts + failed batches of one extraction into the instruments. */
    private void recordExtractionQuality(OutlineExecutionContext execution,
                                         List<ProvenancedRequiredPoint> points,
                                         OrganizedDocument organized) {
        // Groups by verification name. For example, seven verified points and two unverified
        // points give two counters.
        Map<String, Long> byVerification = points.stream()
                .collect(Collectors.groupingBy(p -> p.verification().name(), Collectors.counting()));
        // One metrics update per verification name, each with its count.
        byVerification.forEach(outlineMetrics::recordVerification);
        runRecorder.recordExtraction(execution.runSegment(), byVerification, organized.totalBatches(),
                organized.failedBatches());
        // One degrade is recorded per failed batch: three failed batches give three FAILED_BATCH
        // entries on both instruments.
        for (int i = 0; i < organized.failedBatches(); i++) {
            outlineMetrics.recordDegrade(OutlineMetrics.Degrade.FAILED_BATCH);
            runRecorder.recordDegrade(execution.runSegment(), OutlineMetrics.Degrade.FAILED_BATCH);
        }
    }

    /**
     * Classifies the throwable into an error code and a user message. It records FAILED, emits the
     * FAILED event and closes the run segment only when this attempt still owns the outline. It
     * never throws: persistence errors are logged.
     */
    private void failStage(OutlineExecutionContext execution, OutlineStage stage, Throwable e) {
        Integer outlineId = execution.outlineId();
        OutlineFailure failure = OutlineFailureClassifier.classify(e);
        log.error("Staged outline pipeline failed for outlineId={} at stage={} classified as {}",
                outlineId, stage, failure.errorCode(), e);
        boolean applied = false;
        try {
            // Boolean.TRUE.equals treats a null transaction result as not applied.
            applied = Boolean.TRUE.equals(transactionTemplate.execute(tx -> {
                // Lock and verify inside one transaction; a no-op means a newer attempt owns
                // the outline, and the failure is discarded with a warning.
                outlineRepository.lockById(outlineId);
                if (outlineRepository.failStageIfOwned(outlineId, execution.workspaceId(),
                        execution.attemptRunId(), failure.errorCode().name(), stage.name(),
                        failure.userMessage()) == 0) {
                    log.warn("Discarding a stale stage failure for outlineId={}: a newer attempt owns it", outlineId);
                    return false;
                }
                // Emitted inside the transaction, only after the status write matched, so a
                // discarded stale failure is never broadcast.
                execution.notifier().accept(ProposalOutlineEventType.FAILED, failedPayload(failure));
                return true;
            }));
        } catch (Exception persistFailure) {
            log.error("Could not persist FAILED status for outlineId={}", outlineId, persistFailure);
        }
        if (!applied) {
            return;
        }
        // Run-level metrics and the segment close only follow a failure this call actually
        // applied.
        outlineMetrics.recordRun("failed", failure.errorCode().name(), TRIGGER_PIPELINE);
        runRecorder.finish(execution.runSegment(), OutlineRunRecorder.Outcome.FAILED, stage,
                failure.errorCode().name());
    }

    /**
     * Produces a JSON object with an errorCode and a message field.
     */
    private String failedPayload(OutlineFailure failure) {
        try {
            // The machine code travels with the message.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("errorCode", failure.errorCode().name());
            payload.put("message", failure.userMessage());
            return objectMapper.writeValueAsString(payload);
        } catch (Exception e) {
            // Degraded over dropped: the raw message loses the error code but not the failure itself.
            log.warn("Failed to serialize FAILED payload: {}", e.getMessage());
            return failure.userMessage();
        }
    }

    // ---- Gate answers: re-plan (agent-driven) ----

    /**
     * Record the user's answers on the gate's open round, then run the gate's agent against the
     * updated state. It either persists a new clarification round and returns its block, or returns
     * a {@code null} block to end the loop — having added no round — pushing the user to confirm.
     */
    public GateAnswersResponseDto recordGateAnswers(String ownerType, Integer ownerId, ClarificationGate gate,
            List<OutlineClarificationAnswer> answers, LlmCallInitiator initiator) {
        // Every write and lookup in this request is scoped to the initiator's workspace.
        Integer workspaceId = initiator.workspaceId();
        // Phase 1: capture the gate visit's state, then check all its sources are readable before
        // writing anything — the outline row lock is not held across the fetch.
        GateVisit visit = transactionTemplate.execute(tx -> captureGateVisit(ownerType, ownerId, gate, workspaceId));
        // An unreadable source fails the outline here, before any answer is recorded. The readable
        // sources are kept for the type-review follow-up sample.
        List<ConvertedOutlineSource> checkedSources = requireRecordedSourcesReadable(visit);
        // Phase 2: record the answers — re-verify the visit (a take-over during the fetch rejects
        // here, before anything persists) and persist under lock.
        AnsweredGate answered = transactionTemplate.execute(tx -> {
            ProposalOutline locked = requireOutlineLocked(ownerType, ownerId, workspaceId);
            requireSameGateVisit(locked.getId(), visit);
            recordAnswersOnRound(visit, answers);
            // The answer write counts as a modification of the outline itself.
            outlineRepository.touchModifiedDate(locked.getId());
            return new AnsweredGate(locked, visit);
        });
        // Outside every transaction, with the outline feature's provider pinned.
        return LlmProviderPins.pinning(LlmFeature.PROPOSAL_OUTLINE,
                () -> evaluateFollowUp(gate, answered, checkedSources, initiator));
    }

    /** An attempt's gate-wait visit: which gate, which outline, which attempt — plus its round. */
    private record GateVisit(Integer outlineId, Integer workspaceId, ClarificationGate gate,
                             UUID attemptRunId, Integer roundId, List<Integer> recordedSourceIds) { }

    /** The gate visit whose answers were just recorded, with the outline read under lock. */
    private record AnsweredGate(ProposalOutline outline, GateVisit visit) { }

    /**
     * Throws a conflict when the outline is not at this gate's status, when the gate has no round,
     * or when its latest round is already answered.
     */
    private GateVisit captureGateVisit(String ownerType, Integer ownerId, ClarificationGate gate,
                                       Integer workspaceId) {
        // Lock only to capture this visit's state; released before any fetch.
        ProposalOutline locked = requireOutlineLocked(ownerType, ownerId, workspaceId);
        requireStatus(locked, gateStatus(gate));
        Integer outlineId = locked.getId();
        // The latest round is the last one the repository returns for the gate.
        ProposalOutlineClarification latest = latestRound(outlineId, workspaceId, gate)
                .orElseThrow(() -> new OutlineConflictException(OutlineErrorCode.NO_OPEN_ROUND));
        if (latest.getAnsweredAt() != null) {
            throw new OutlineConflictException(OutlineErrorCode.GATE_ROUND_ALREADY_ANSWERED);
        }
        // The attempt id may be null when no current attempt is recorded. The later checks compare
        // with Objects.equals, so a null stays comparable.
        return new GateVisit(outlineId, workspaceId, gate,
                outlineRepository.findCurrentAttempt(outlineId, workspaceId).orElse(null),
                latest.getId(), recordedSourceIds(outlineId, workspaceId));
    }

    /** The last round of the gate, if any. */
    private Optional<ProposalOutlineClarification> latestRound(Integer outlineId, Integer workspaceId,
                                                               ClarificationGate gate) {
        // Keeps the last element of the stream, and yields an empty Optional when the gate has no
        // rounds.
        return clarificationRepository.findByOutlineIdAndGate(outlineId, workspaceId, gate).stream()
                .reduce((first, second) -> second);
    }

    /**
     * A source unreadable on a recorded visit fails the visit. When the visit already moved on,
     * the request is rejected with the conflict instead; otherwise the source failure is rethrown.
     */
    private List<ConvertedOutlineSource> requireRecordedSourcesReadable(GateVisit visit) {
        try {
            return streamingService.requireSourcesReadableOnRequestPath(visit.recordedSourceIds());
        } catch (OutlineSourceException e) {
            // If failGateVisit reports a conflict, the visit had already moved on and the caller
            // gets that conflict as OutlineConflictException. If it failed the outline itself, the
            // original source exception is rethrown.
            throw failGateVisit(visit, e, true).<RuntimeException>map(OutlineConflictException::new).orElse(e);
        }
    }

    /**
     * Source failure after the answers were recorded: a visit that moved on ends the loop with no
     * block; a visit this call failed rethrows the source failure.
     */
    private GateAnswersResponseDto failAnsweredGateVisit(AnsweredGate answered, OutlineSourceException cause) {
        // Passes false because this call has just answered the round. A present conflict means the
        // visit moved on, so the loop ends quietly with a null block.
        if (failGateVisit(answered.visit(), cause, false).isPresent()) {
            return new GateAnswersResponseDto(null);
        }
        throw cause;
    }

    /**
     * One locked transaction: re-verify the visit and fail the outline with the source's code
     * (same SSE payload the stage failures use).
     *
     * @return the conflict the CAS lost to, or empty when this call did the failing
     */
    private Optional<OutlineErrorCode> failGateVisit(GateVisit visit, OutlineSourceException cause,
            boolean roundMustBeUnanswered) {
        // Classified outside the lock. The source failure's code and message become the outline's
        // failure.
        OutlineFailure failure = OutlineFailureClassifier.classify(cause);
        Integer outlineId = visit.outlineId();
        // The run is looked up before the transaction. A visit with no attempt id has no run, and
        // the failure is logged instead of broadcast.
        Optional<RunReference> capturedRun = visit.attemptRunId() == null ? Optional.empty()
                : sseService.runOfOutline(outlineId, visit.attemptRunId());
        // The callback returns null when it failed the outline, and a conflict code when it did
        // not.
        OutlineErrorCode conflict = transactionTemplate.execute(tx -> {
            outlineRepository.lockById(outlineId);
            Optional<OutlineErrorCode> lost = gateVisitConflict(visit, roundMustBeUnanswered);
            // A moved visit is reported rather than failed, so a newer attempt or a later round is
            // never failed by this request.
            if (lost.isPresent()) {
                return lost.get();
            }
            if (outlineRepository.failGateVisitIfCurrent(outlineId, visit.workspaceId(), visit.attemptRunId(),
                    gateStatus(visit.gate()).toDbString(), failure.errorCode().name(),
                    failure.userMessage()) == 0) {
                // The final compare-and-set on the gate status and attempt can still miss even
                // after the checks above passed.
                return OutlineErrorCode.NOT_AT_GATE; // CAS lost to a concurrent change
            }
            // Broadcast inside the lock, on the attempt's run when there is one.
            capturedRun.ifPresentOrElse(run -> sseService.broadcastToRun(run, ProposalOutlineEventType.FAILED,
                            failedPayload(failure)),
                    () -> log.info("Failed outlineId={} at {} with no attempt run to journal",
                            outlineId, visit.gate()));
            return null;
        });
        // A conflict records no run metrics, because this call did not fail anything.
        if (conflict != null) {
            log.info("Not failing outline {} for an unreadable source: its {} visit moved on ({})",
                    outlineId, visit.gate(), conflict);
            return Optional.of(conflict);
        }
        log.warn("Failed outline {} at {}: a recorded source is unreadable ({})",
                outlineId, visit.gate(), failure.errorCode());
        // The run metrics are tagged with the gate-answers trigger, not the pipeline trigger.
        outlineMetrics.recordRun("failed", failure.errorCode().name(), TRIGGER_GATE_ANSWERS);
        return Optional.empty();
    }

    /** Each visit is its own fact — write into it or reject; never patch another. */
    private void requireSameGateVisit(Integer lockedOutlineId, GateVisit visit) {
        // The owner may resolve to a different outline row by the second phase. That counts as not
        // at the gate.
        if (!visit.outlineId().equals(lockedOutlineId)) {
            throw new OutlineConflictException(OutlineErrorCode.NOT_AT_GATE);
        }
        // The round must still be unanswered here, because this phase is about to write the
        // answers.
        gateVisitConflict(visit, true).ifPresent(conflict -> {
            throw new OutlineConflictException(conflict);
        });
    }

    /** The reason a gate visit has been taken over, or empty when it still stands. */
    private Optional<OutlineErrorCode> gateVisitConflict(GateVisit visit, boolean roundMustBeUnanswered) {
        Integer outlineId = visit.outlineId();
        Integer workspaceId = visit.workspaceId();
        // A missing outline row counts as not at the gate.
        boolean sameGate = outlineRepository.findById(outlineId, workspaceId)
                .map(current -> gateStatus(visit.gate()).toDbString()
                        .equals(current.getProcessingStatus()))
                .orElse(false);
        // Objects.equals lets a null attempt captured earlier match a still-null current attempt.
        boolean sameAttempt = Objects.equals(visit.attemptRunId(),
                outlineRepository.findCurrentAttempt(outlineId, workspaceId).orElse(null));
        Optional<ProposalOutlineClarification> latest = latestRound(outlineId, workspaceId, visit.gate());
        // A newer round on the gate fails the match, so answers are never written into a round the
        // user has not seen.
        boolean sameRound = latest.map(round -> visit.roundId().equals(round.getId())).orElse(false);
        if (sameGate && sameAttempt && sameRound) {
            // A match whose round has since been answered is reported as already answered, but
            // only when the caller needs an open round.
            if (roundMustBeUnanswered && latest.get().getAnsweredAt() != null) {
                return Optional.of(OutlineErrorCode.GATE_ROUND_ALREADY_ANSWERED);
            }
            return Optional.empty();
        }
        // Any mismatch of status, attempt or round is reported as NOT_AT_GATE.
        return Optional.of(OutlineErrorCode.NOT_AT_GATE);
    }

    /** Write into exactly the round that was current at capture — a later round is never this call's to answer. */
    private void recordAnswersOnRound(GateVisit visit, List<OutlineClarificationAnswer> answers) {
        int recorded;
        try {
            // The answers are stored as one JSON array on the captured round id, not on whatever
            // round is latest now.
            recorded = clarificationRepository.recordAnswers(visit.roundId(), visit.workspaceId(),
                    JSONB.valueOf(objectMapper.writeValueAsString(answers)));
        } catch (JsonProcessingException e) {
            // Thrown inside the second transaction, so nothing from this request persists.
            throw new IllegalArgumentException("Unserializable answers payload", e);
        }
        if (recorded == 0) {
            // A concurrent caller persisted this round's answers first — reject.
            throw new OutlineConflictException(OutlineErrorCode.GATE_ROUND_ALREADY_ANSWERED);
        }
    }

    /**
     * Persist a gate follow-up round under lock — only if the visit still stands. A discarded
     * follow-up is logged.
     */
    private boolean insertFollowUpIfStillAtGate(ProposalOutlineClarification round, AnsweredGate answered,
            ClarificationGate gate, Integer workspaceId) {
        Integer outlineId = answered.visit().outlineId();
        // Passes false because the round now carries this request's own answers, yet the visit
        // still stands.
        return Boolean.TRUE.equals(transactionTemplate.execute(tx -> {
            outlineRepository.lockById(outlineId);
            if (gateVisitConflict(answered.visit(), false).isPresent()) {
                log.info("outline {} moved on while its {} follow-up was planned — not asking it", outlineId, gate);
                return false;
            }
            // A duplicate-key failure on the retry reaches evaluateFollowUp's catch, which ends
            // the loop with no block.
            createRoundWithRetry(round, outlineId, workspaceId, gate);
            return true;
        }));
    }

    /**
     * Run the gate's agent and persist a follow-up round when it asks. An unreadable source fails
     * the visit; any other failure yields "no follow-up" — the user's answers are already durable.
     */
    private GateAnswersResponseDto evaluateFollowUp(ClarificationGate gate, AnsweredGate answered,
                                                    List<ConvertedOutlineSource> checkedSources,
                                                    LlmCallInitiator initiator) {
        Integer workspaceId = initiator.workspaceId();
        ProposalOutline outline = answered.outline();
        Integer outlineId = outline.getId();
        // Follow-up assessment is not recorded into the attempt's run.
        OutlineRunRecorder.Segment unrecorded = OutlineRunRecorder.Segment.unrecorded(outlineId, initiator);
        // The highest round number on the gate. With rounds 1 and 2 already asked, priorRounds is
        // 2 and no third round is planned.
        int priorRounds = clarificationRepository.findMaxRound(outlineId, workspaceId, gate);
        if (priorRounds >= 2) {
            return new GateAnswersResponseDto(null); // cap reached — confirm is next
        }
        try {
            SystemAiSettingsResolvedDto aiSettings =
                    llmFeatureProviderResolver.resolve(LlmFeature.PROPOSAL_OUTLINE);
            // TYPE_REVIEW re-plans from the documents and the checked sources; any other gate
            // re-plans from the persisted requirements.
            ClarificationDecision decision = gate == ClarificationGate.TYPE_REVIEW
                    ? evaluateTypeReviewFollowUp(unrecorded, workspaceId, priorRounds, checkedSources, aiSettings)
                    : evaluateReqReviewFollowUp(outline, unrecorded, workspaceId, priorRounds, aiSettings);
            // No decision, a decision not to ask, or a missing block all end the loop with a null
            // block.
            if (decision == null || !decision.shouldAsk() || decision.block() == null) {
                return new GateAnswersResponseDto(null);
            }
            String blockJson = objectMapper.writeValueAsString(decision.block());
            ProposalOutlineClarification round = new ProposalOutlineClarification();
            round.setProposalOutlineId(outlineId);
            round.setWorkspaceId(workspaceId);
            round.setGate(gate.name());
            round.setBlock(JSONB.valueOf(blockJson));
            // The round is written only if, under a fresh lock, the outline is still at this gate
            // on the same attempt and round.
            if (!insertFollowUpIfStillAtGate(round, answered, gate, workspaceId)) {
                return new GateAnswersResponseDto(null); // moved on mid-plan
            }
            return new GateAnswersResponseDto(blockJson);
        } catch (Exception e) {
            // An unreadable source fails the outline instead of being swallowed.
            Optional<OutlineSourceException> sourceFailure = OutlineFailureClassifier.findSourceFailure(e);
            if (sourceFailure.isPresent()) {
                return failAnsweredGateVisit(answered, sourceFailure.get());
            }
            // A transient agent miss never errors the already-answered request.
            log.warn("Gate-{} follow-up evaluation failed for outline {} — no follow-up round: {}",
                    gate, outlineId, e.getMessage());
            return new GateAnswersResponseDto(null);
        }
    }

    private ClarificationDecision evaluateTypeReviewFollowUp(OutlineRunRecorder.Segment unrecorded,
                                                             Integer workspaceId, int priorRounds,
                                                             List<ConvertedOutlineSource> checkedSources,
                                                             SystemAiSettingsResolvedDto aiSettings) {
        Integer outlineId = unrecorded.outlineId();
        // Read without a lock. A type-review confirm that lands meanwhile is caught by the guard
        // in insertFollowUpIfStillAtGate.
        List<ProposalOutlineDocument> documents = documentRepository.findByOutlineId(outlineId, workspaceId);
        List<Integer> documentIds = documents.stream()
                .map(ProposalOutlineDocument::getNextgenDocumentId).toList();
        // The sample is built from the sources already checked for readability.
        String corpusSample = streamingService.buildClassificationSample(documentIds, 1, checkedSources);
        return gatePlannerService.evaluateTypeReview(outlineId, unrecorded, documents, corpusSample, priorRounds, aiSettings);
    }

    private ClarificationDecision evaluateReqReviewFollowUp(ProposalOutline outline,
                                                            OutlineRunRecorder.Segment unrecorded,
                                                            Integer workspaceId, int priorRounds,
                                                            SystemAiSettingsResolvedDto aiSettings)
            throws Exception {
        if (outline.getOrganizedContent() == null) {
            return null; // no extraction yet — nothing to re-plan against
        }
        // The snapshot supplies only the batch totals here. The counts and samples come from the
        // active rows.
        OrganizedContentSnapshot snapshot = objectMapper.readValue(outline.getOrganizedContent().data(),
                OrganizedContentSnapshot.class);
        // Only rows with ACTIVE status feed the brief.
        List<ProposalOutlineRequirement> rows = requirementRepository.findActiveByOutlineId(
                outline.getId(), workspaceId);
        OutlineGatePlannerService.ReqReviewContext context = buildReqReviewContextFromRows(rows, snapshot, workspaceId);
        return gatePlannerService.evaluateReqReview(outline.getId(), unrecorded, context, priorRounds, aiSettings);
    }

    /** The REQ_REVIEW brief built from the persisted active requirement rows. */
    private OutlineGatePlannerService.ReqReviewContext buildReqReviewContextFromRows(
            List<ProposalOutlineRequirement> rows, OrganizedContentSnapshot snapshot, Integer workspaceId) {
        // Loaded once, so every row's type name resolves from one map.
        Map<Integer, String> typeNames = typeNamesFor(workspaceId, rows);
        Map<String, Long> verificationCounts = rows.stream()
                .collect(Collectors.groupingBy(ProposalOutlineRequirement::getVerification, Collectors.counting()));
        // A row whose type id has no name counts under General, unlike buildReqReviewContext,
        // which skips null categories.
        Map<String, Long> categoryCounts = rows.stream()
                .map(r -> typeNameOf(r, typeNames))
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        // Up to five restated texts, taken in row order.
        List<String> unverifiedSamples = rows.stream()
                .filter(r -> RequirementVerification.UNVERIFIED.name().equals(r.getVerification()))
                .map(ProposalOutlineRequirement::getRestatedText)
                .limit(MAX_UNVERIFIED_SAMPLES)
                .toList();
        // Same argument order as buildReqReviewContext: failed batches before total batches.
        return new OutlineGatePlannerService.ReqReviewContext(rows.size(), verificationCounts, categoryCounts,
                unverifiedSamples, snapshot.failedBatches(), snapshot.totalBatches());
    }

    // ---- Gate confirm: user-acceptance ----

    /**
     * Confirm the current gate: synchronously claim {@code AWAITING_* -> in-flight} (and, at
     * gate 2, persist any user structure edit), then run the stage body asynchronously. Returns
     * once the stage is dispatched — the client renders progress from SSE.
     */
    public void confirmGate(String ownerType, Integer ownerId, ClarificationGate gate,
            StructureConfirmRequestDto structure, LlmCallInitiator initiator) {
        // The gate's status, the claimed status and the stage come from the gate alone:
        // TYPE_REVIEW leads to EXTRACTING and stage 2, REQ_REVIEW to GENERATING and stage 3.
        Integer workspaceId = initiator.workspaceId();
        boolean typeReview = gate == ClarificationGate.TYPE_REVIEW;
        // The claim, the gate-exit effects and the new segment commit together.
        ProcessingStatus claimed = typeReview ? ProcessingStatus.EXTRACTING : ProcessingStatus.GENERATING;
        OutlineStage stage = typeReview ? OutlineStage.EXTRACT : OutlineStage.GENERATE;
        // These effects run inside the claim transaction. A type-review confirm marks documents
        // confirmed; a requirements confirm stores any structure edit. A throw rolls back the
        // claim as well.
        OutlineExecutionContext execution = claimGate(ownerType, ownerId, initiator,
                gateStatus(gate), claimed, OutlineRunRecorder.Trigger.GATE_CONFIRM,
                captured -> {
                    if (typeReview) {
                        applyTypeReviewEffects(captured.outlineId(), workspaceId);
                    } else {
                        applyStructureOverride(captured, structure);
                    }
                });
        // Rejection => the claim reverts and the caller gets OutlineServiceBusyException.
        try {
            // The readability check reads the recorded source ids on the executor thread, just
            // before the stage body.
            dispatchStage(stage, execution,
                    tracked -> runOnReadableSources(stage, tracked, () -> recordedSourceIds(tracked),
                            typeReview ? () -> runStage2(tracked)
                                    : () -> runStage3(ownerType, ownerId, tracked)));
        } catch (RejectedExecutionException e) {
            // revertGateOnRejection always throws OutlineServiceBusyException, so confirmGate
            // returns normally only after a dispatch.
            revertGateOnRejection(execution, claimed, gateStatus(gate), null, e);
        } catch (Exception e) {
            // An unexpected throw past the claim fails this segment instead of stranding it.
            failStage(execution, stage, e);
        }
    }

    /**
     * Claim a gate exit: the claim, the gate-exit effects, and the segment open are one
     * committed unit.
     */
    private OutlineExecutionContext claimGate(String ownerType, Integer ownerId, LlmCallInitiator initiator,
                                              ProcessingStatus from, ProcessingStatus to,
                                              OutlineRunRecorder.Trigger trigger, GateEffects effects) {
        Integer workspaceId = initiator.workspaceId();
        try {
            // The claim runs in its own transaction. When UnassociatedOutlineException reaches the
            // catch, that transaction has already rolled back.
            return claimGateInTransaction(ownerType, ownerId, initiator, from, to, trigger, effects);
        } catch (UnassociatedOutlineException e) {
            // The outline has no associated attempt: abandon it outside the rolled-back transaction.
            throw attemptResolver.abandon(outlineIdOf(ownerType, ownerId, workspaceId), workspaceId);
        }
    }

    /** Unlocked lookup of the owner's outline id. */
    private Integer outlineIdOf(String ownerType, Integer ownerId, Integer workspaceId) {
        // Resolves the id without a lock, because the claim transaction that held the lock has
        // already rolled back.
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        OutlineOwner owner = ownerResolverRegistry.resolve(type, ownerId, workspaceId);
        return outlineRepository.findByOwner(owner.typeAsString(), owner.id())
                .map(ProposalOutline::getId)
                .orElseThrow(() -> new OutlineNotFoundException(
                        "No outline for " + ownerType + " " + ownerId));
    }

    private OutlineExecutionContext claimGateInTransaction(
            String ownerType, Integer ownerId, LlmCallInitiator initiator,
            ProcessingStatus from, ProcessingStatus to,
            OutlineRunRecorder.Trigger trigger, GateEffects effects) {
        Integer workspaceId = initiator.workspaceId();
        // Order inside one transaction: lock the row, check the status, check configuration and
        // availability, bind the attempt, compare-and-set the status, open the segment, apply the
        // effects.
        return transactionTemplate.execute(tx -> {
            ProposalOutline outline = requireOutlineLocked(ownerType, ownerId, workspaceId);
            requireStatus(outline, from);
            // Checked under the lock before any write, so an unconfigured or unavailable provider
            // rejects before the status is claimed.
            requireLlmConfigured();
            Integer outlineId = outline.getId();
            // The gate exit continues the attempt rooted at kickoff — it never mints one.
            OutlineExecutionContext execution = attemptResolver.continuing(outlineId,
                    workspaceId, initiator);
            // The compare-and-set is keyed by the continuing attempt id, so a claim racing another
            // confirm on the same gate loses here.
            if (outlineRepository.updateStatusIfOwned(outlineId, workspaceId, execution.attemptRunId(),
                    from.toDbString(), to.toDbString()) == 0) {
                throw new OutlineConflictException(OutlineErrorCode.NOT_AT_GATE);
            }
            // The segment is opened after the claim and before the effects, so the effects see the
            // recording context.
            OutlineExecutionContext recording = execution.recordingInto(
                    runRecorder.begin(outlineId, workspaceId, trigger,
                            execution.attemptRunId(), initiator));
            try {
                // Effects may write rows, such as document confirmations or the structure plan, in
                // the claim's transaction.
                effects.applyTo(recording);
            } catch (Exception e) {
                // Rolls back claim + segment open together. Wrapped so the caller's
                // UnassociatedOutlineException branch sees only the resolver's anomaly.
                throw new IllegalStateException("Gate-exit effects failed for outline " + outlineId, e);
            }
            return recording;
        });
    }

    /**
     * Resolve the owner's outline and read it under a row lock held by the surrounding
     * transaction.
     */
    private ProposalOutline requireOutlineLocked(String ownerType, Integer ownerId, Integer workspaceId) {
        // The lock lasts until the caller's transaction ends. Every caller here invokes this
        // inside a transactionTemplate callback.
        OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
        OutlineOwner owner = ownerResolverRegistry.resolve(type, ownerId, workspaceId);
        return outlineRepository.lockByOwner(owner.typeAsString(), owner.id(), workspaceId)
                .orElseThrow(() -> new OutlineNotFoundException(
                        "No outline for " + ownerType + " " + ownerId));
    }

    /**
     * Persist a user structure override as a full replacement {@link StructureProposal}.
     * Groups without a title are dropped; an override with no usable group leaves the plan
     * stage 2 persisted.
     */
    private void applyStructureOverride(OutlineExecutionContext execution, StructureConfirmRequestDto structure)
            throws Exception {
        // A null request, null groups or an empty group list all leave the stage 2 plan as it is.
        if (structure == null || structure.groups() == null || structure.groups().isEmpty()) {
            return;
        }
        // Only the title of each group is kept. Null groups and blank titles are dropped.
        List<StructureProposal.StructureGroup> groups = structure.groups().stream()
                .filter(g -> g != null && StringUtils.isNotBlank(g.title()))
                .map(g -> new StructureProposal.StructureGroup(g.title()))
                .toList();
        if (groups.isEmpty()) {
            return;
        }
        // A null tier label is stored as an empty string. The USER_EDITED value marks the plan as
        // an override.
        StructureProposal edited = new StructureProposal(structure.tierLabel() == null ? "" : structure.tierLabel(),
                groups, "USER_EDITED", null);
        // Written inside the claim transaction, so a failed write rolls the confirm back.
        outlineRepository.updateStructurePlanIfOwned(execution.outlineId(), execution.workspaceId(), execution.attemptRunId(),
                JSONB.valueOf(objectMapper.writeValueAsString(edited)));
    }

    // ---- Retry a FAILED staged outline (error-handling) ----

    /**
     * Resolve the outline's recorded failed stage against the retryability rules: the stage to
     * retry from, or empty when the outline is not retryable (no documents, or the recorded stage
     * is absent/unknown).
     */
    public Optional<OutlineStage> resolveRetryStage(ProposalOutline outline, Integer workspaceId) {
        // A failed stage that is absent or cannot be parsed makes the outline not retryable.
        Optional<OutlineStage> recorded = OutlineStage.fromString(outline.getFailedStage());
        if (recorded.isEmpty()) {
            return Optional.empty();
        }
        Integer outlineId = outline.getId();

        // No documents → nothing to retry; the user must start over.
        boolean hasDocuments = !documentRepository.findByOutlineId(outlineId, workspaceId).isEmpty();
        if (!hasDocuments) {
            return Optional.empty();
        }
        // CLASSIFY and EXTRACT failures resume from the stage that failed.
        if (recorded.get() != OutlineStage.GENERATE) {
            return recorded;
        }
        // A GENERATE failure whose underlying extraction is gone can't generate — re-run extraction.
        boolean hasExtraction = outline.getOrganizedContent() != null
                && !requirementRepository.findActiveByOutlineId(outlineId, workspaceId).isEmpty();
        // A GENERATE failure with organized content and at least one active requirement resumes at
        // GENERATE. Missing either one sends it back to EXTRACT.
        return Optional.of(hasExtraction ? OutlineStage.GENERATE : OutlineStage.EXTRACT);
    }

    /**
     * Re-run the stage that failed and resume from there. Resolves the stage from
     * {@link #resolveRetryStage}; if nothing recoverable remains, fails fast with
     * {@link OutlineErrorCode#NOT_RETRYABLE}. Otherwise claims the resumed stage's status and
     * dispatches a fresh stage body — the same pattern as {@link #confirmGate}: rejection reverts
     * to {@code FAILED} and throws {@link OutlineServiceBusyException}.
     *
     * @return the stage that was resumed
     */
    public OutlineStage retryFailedStage(String ownerType, Integer ownerId, LlmCallInitiator initiator) {
        Integer workspaceId = initiator.workspaceId();
        // Validation, document read, stage resolution, run-segment open and its document count
        // commit as one unit.
        List<Integer> documentIds = new ArrayList<>();
        RetryClaim claim = transactionTemplate.execute(tx -> {
            // The row stays locked from this read until the transaction commits, across
            // validation, the document read and the claim.
            ProposalOutline outline = requireOutlineLocked(ownerType, ownerId, workspaceId);
            requireStatus(outline, ProcessingStatus.FAILED);
            requireLlmConfigured();
            Integer lockedId = outline.getId();
            // Computed under the lock, so the stage reflects the rows as they are at claim time.
            OutlineStage resolved = resolveRetryStage(outline, workspaceId)
                    .orElseThrow(() -> new OutlineConflictException(
                            OutlineErrorCode.NOT_RETRYABLE));
            // The corpus is captured once, under the lock. The dispatched body uses this list
            // rather than reading the rows again.
            documentRepository.findByOutlineId(lockedId, workspaceId)
                    .stream().map(ProposalOutlineDocument::getNextgenDocumentId).forEach(documentIds::add);
            // A retry is a new attempt: a fresh run, claimed together with the status.
            RunReference opened = sseService.startAttempt(lockedId, workspaceId);
            // The compare-and-set moves FAILED to the stage's claim status and binds the new run
            // id. A concurrent retry that already claimed makes this return zero.
            if (outlineRepository.claimForAttempt(lockedId, workspaceId, ProcessingStatus.FAILED.toDbString(),
                    claimStatusFor(resolved).toDbString(), opened.runId()) == 0) {
                throw new OutlineConflictException(OutlineErrorCode.NOT_AT_GATE);
            }
            OutlineRunRecorder.Segment segment = runRecorder.begin(lockedId, workspaceId,
                    OutlineRunRecorder.Trigger.RETRY, opened.runId(), initiator);
            // The document count comes from the list captured under the lock.
            runRecorder.recordDocumentCount(segment, documentIds.size());
            return new RetryClaim(lockedId, resolved, opened, segment);
        });
        Integer outlineId = claim.outlineId();
        OutlineStage stage = claim.stage();
        // Recomputed from the claimed stage, so it equals the status set inside the transaction.
        ProcessingStatus claimed = claimStatusFor(stage);
        // The context is built from the new attempt's run and notifier, with the resolver's
        // heartbeat wrapper, and records into the segment opened under the lock.
        OutlineExecutionContext execution = attemptResolver.heartbeating(OutlineExecutionContext.of(outlineId, workspaceId,
                claim.attempt(), sseService.notifierFor(claim.attempt()), initiator))
                .recordingInto(claim.runSegment());

        try {
            dispatchStage(stage, execution, tracked -> runOnReadableSources(stage, tracked,
                    () -> documentIds,
                    () -> runRetriedStage(stage, ownerType, ownerId, documentIds, tracked)));
            log.info("outline {} retrying from stage {}", outlineId, stage);
            return stage;
        } catch (RejectedExecutionException e) {
            revertGateOnRejection(execution, claimed, ProcessingStatus.FAILED, stage, e);
            throw e; // unreachable: revertGateOnRejection always throws
        } catch (Exception e) {
            // An unexpected throw past the claim fails the segment, then propagates.
            failStage(execution, stage, e);
            // After failStage has recorded the failure, the same exception reaches the caller.
            throw e;
        }
    }

    /** The processing status a resumed stage claims: {@code CLASSIFY} restarts from PENDING. */
    private ProcessingStatus claimStatusFor(OutlineStage stage) {
        // CLASSIFY resumes from PENDING because runStage1 itself claims PENDING to CLASSIFYING.
        // EXTRACT and GENERATE claim their in-flight status directly.
        return stage == OutlineStage.CLASSIFY ? ProcessingStatus.PENDING : stage.inFlightStatus();
    }

    private void runRetriedStage(OutlineStage stage, String ownerType, Integer ownerId,
            List<Integer> documentIds, OutlineExecutionContext execution) {
        // Any stage other than these three runs nothing.
        switch (stage) {
            case CLASSIFY -> runStage1(documentIds, execution);
            case EXTRACT -> runStage2(execution);
            case GENERATE -> runStage3(ownerType, ownerId, execution);
            default -> { }
        }
    }

    /**
     * Re-run from the Requirements Document gate over the unchanged corpus.
     *
     * <ul>
     *   <li>{@code reclassify=false} — clears the {@code REQ_REVIEW} rounds and re-runs stage 2.
     *   <li>{@code reclassify=true} — clears every clarification round and re-runs stage 1 from
     *       {@code PENDING}.
     * </ul>
     *
     * <p>Either way the corpus's extraction cache is evicted so the re-run re-extracts.
     */
    public void reExtract(String ownerType, Integer ownerId, boolean reclassify,
            LlmCallInitiator initiator) {
        Integer workspaceId = initiator.workspaceId();
        // Reclassifying claims PENDING, which runStage1 requires. A plain re-extract claims
        // EXTRACTING for runStage2.
        ProcessingStatus claimed = reclassify ? ProcessingStatus.PENDING : ProcessingStatus.EXTRACTING;
        OutlineStage stage = reclassify ? OutlineStage.CLASSIFY : OutlineStage.EXTRACT;
        // A plain re-extract records its segment under the GENERATE trigger.
        OutlineRunRecorder.Trigger trigger = reclassify
                ? OutlineRunRecorder.Trigger.RECLASSIFY : OutlineRunRecorder.Trigger.GENERATE;

        // The status claim, its segment open, and the corpus capture are one committed unit; the
        // purge follows as its own owned write in the stage body.
        List<Integer> documentIds = new ArrayList<>();
        // The corpus is read inside the claim transaction, so it matches the documents present
        // when the gate exit was claimed.
        OutlineExecutionContext execution = claimGate(ownerType, ownerId, initiator,
                ProcessingStatus.AWAITING_REQ_REVIEW, claimed, trigger,
                captured -> documentRepository.findByOutlineId(captured.outlineId(), workspaceId)
                        .stream().map(ProposalOutlineDocument::getNextgenDocumentId)
                        .forEach(documentIds::add));
        Integer outlineId = execution.outlineId();

        try {
            dispatchStage(stage, execution, tracked -> runOnReadableSources(stage, tracked,
                    () -> documentIds, () -> purgeThenRun(stage, tracked, () -> {
                        if (reclassify) {
                            // Reclassifying deletes the rounds of both gates, so stage 1 starts
                            // its type-review numbering from empty.
                            clarificationRepository.deleteByOutlineId(outlineId, workspaceId);
                        } else {
                            clarificationRepository.deleteByOutlineIdAndGate(
                                    outlineId, workspaceId, ClarificationGate.REQ_REVIEW);
                        }
                        // Evict the corpus's cached extraction so the re-run does not reuse it.
                        cacheRepository.deleteForDocuments(documentIds, workspaceId);
                    }, () -> {
                        if (reclassify) {
                            // Re-runs classification over the corpus captured at claim time.
                            // runStage1 also resets requirements, organized content and the plan.
                            runStage1(documentIds, tracked);
                        } else {
                            runStage2(tracked);
                        }
                    })));
        } catch (RejectedExecutionException e) {
            // Reverts to AWAITING_REQ_REVIEW and always throws OutlineServiceBusyException.
            revertGateOnRejection(execution, claimed, ProcessingStatus.AWAITING_REQ_REVIEW, null, e);
        } catch (Exception e) {
            // An unexpected throw past the claim fails the segment instead of stranding it.
            failStage(execution, stage, e);
        }
    }

    // ---- Stage 2: organize + extract + structure plan -> REQ_REVIEW_READY ----

    /**
     * Stage 2: organize and extract requirements, score relevance, build the structure plan, then
     * park at the requirements gate (or continue into stage 3 when the gates are disabled).
     */
    void runStage2(OutlineExecutionContext execution) {
        // Runs from a type-review confirm, a retry, a re-extraction or, with gates off, inline
        // after stage 1. In every case the status must already be EXTRACTING under this attempt
        // for the park to succeed.
        Integer outlineId = execution.outlineId();
        Integer workspaceId = execution.workspaceId();
        BiConsumer<ProposalOutlineEventType, String> notify = execution.notifier();
        long startedAt = System.nanoTime();
        try {
            SystemAiSettingsResolvedDto aiSettings =
                    llmFeatureProviderResolver.resolve(LlmFeature.PROPOSAL_OUTLINE);
            // The documents are read again, so any type override applied at the type-review
            // confirm is seen.
            List<ProposalOutlineDocument> documents = documentRepository.findByOutlineId(outlineId, workspaceId);
            List<Integer> documentIds = documents.stream()
                    .map(ProposalOutlineDocument::getNextgenDocumentId).toList();
            // The frame is resolved once and reused for extraction, relevance scoring and the
            // structure proposal.
            DocumentFrame frame = frameResolutionService.resolveForPrimary(execution, documents, aiSettings);

            // The longest step. Progress events go through the notifier, which also resets the
            // idle heartbeat clock.
            ProvenancedDocumentOrganizerService.ProvenancedOrganizeResult result =
                    provenancedOrganizerService.organizeWithProvenance(
                            outlineId, execution.runSegment(), documentIds, workspaceId, frame, aiSettings, notify,
                            requirementTypeResolver.activeTypeNames(workspaceId.intValue()));
            OrganizedDocument organized = result.organized();

            // The sections and batch counts are kept as a snapshot, so stage 3 and the follow-up
            // can rebuild them without extracting again.
            JSONB organizedSnapshot = JSONB.valueOf(objectMapper.writeValueAsString(new OrganizedContentSnapshot(
                    organized.sections(), organized.totalBatches(), organized.failedBatches(), organized.cappedSections())));
            // Free-form categories resolve to requirement type ids before the guarded write.
            Map<String, Integer> typeIdsByName = requirementTypeResolver.resolveAll(workspaceId,
                    result.points().stream().map(ProvenancedRequiredPoint::category).toList());
            // Replaces the requirement rows, the reference count, the organized snapshot and the
            // plan in one guarded transaction.
            if (!persistIfStillOwned(execution, () -> {
                requirementRepository.deleteByOutlineId(outlineId, workspaceId);
                // The empty relevance list leaves every row's relevance null. applyRelevanceScores
                // fills it in below.
                requirementRepository.batchInsert(toRequirementRows(outlineId, workspaceId,
                        result.points(), List.of(), typeIdsByName));
                // The count equals the number of rows just inserted, R1 through Rn.
                outlineRepository.resetRequirementRefsIfOwned(outlineId, workspaceId,
                        execution.attemptRunId(), result.points().size());
                outlineRepository.updateOrganizedContentIfOwned(outlineId, workspaceId,
                        execution.attemptRunId(), organizedSnapshot);
                // Clear any earlier plan; it is rewritten below.
                outlineRepository.updateStructurePlanIfOwned(outlineId, workspaceId,
                        execution.attemptRunId(), null);
            })) {
                logTakenOver(outlineId, OutlineStage.EXTRACT);
                return;
            }
            log.info("outline {} stage 2 persisted {} requirement row(s) from {} organized section(s)",
                    outlineId, result.points().size(), organized.sections().size());
            // Recorded only after the extraction persisted, so a discarded extraction adds no
            // quality metrics.
            recordExtractionQuality(execution, result.points(), organized);
            // Counts the documents whose extraction was reused.
            runRecorder.recordReuse(execution.runSegment(), result.reusedDocumentIds().size());
            // Checkpoint the organized content for this attempt.
            checkpointStore.saveOrganized(CheckpointScope.of(outlineId, execution.attemptRunId()),
                    documentIds, organized);

            // Scoring runs after the extraction persisted and degrades gracefully.
            applyRelevanceScores(execution, result.points(), frame, aiSettings);

            // Built from the unscored points. A throw inside falls back to the flat structure
            // instead of failing the stage.
            StructureProposal structureProposal = buildStructureFromRequirements(outlineId,
                    execution.runSegment(), documents, frame, result.points(), aiSettings);

            // The plan write is guarded on its own. A take-over between the two guarded writes
            // drops only the plan.
            if (!persistIfStillOwned(execution, () -> writeStructurePlan(execution, structureProposal))) {
                logTakenOver(outlineId, OutlineStage.EXTRACT);
                return;
            }

            // Fail here rather than park the user at a gate generation could not pass.
            requireOutlineGenerationAvailable();

            // The gate setting is read again here, so a flag change since stage 1 takes effect at
            // this point.
            if (!userGatesEnabled()) {
                // Single-pass behaviour: every extracted requirement is accepted as-is and the
                // structure proposal is confirmed unedited.
                recordStage(execution, OutlineStage.EXTRACT, OUTCOME_OK, startedAt);
                autoConfirmReqReview(execution);
                return;
            }

            // The brief is built from the in-memory points, not the stored rows.
            OutlineGatePlannerService.ReqReviewContext context = buildReqReviewContext(result.points(),
                    organized.totalBatches(), organized.failedBatches());
            // A block is returned only when the agent asks.
            String blockJson = persistReqReviewRoundIfAsked(execution, context, aiSettings);

            // Park only while still owned; the emit follows the park.
            int parked = outlineRepository.updateStatusIfOwned(outlineId, workspaceId, execution.attemptRunId(),
                    ProcessingStatus.EXTRACTING.toDbString(), ProcessingStatus.AWAITING_REQ_REVIEW.toDbString());
            // A zero count means the status left EXTRACTING or the attempt lost the outline, so
            // nothing is emitted.
            if (parked == 0) {
                log.warn("outline {} left EXTRACTING before parking (reaped?) — abandoning stage 2", outlineId);
                return;
            }
            // Emitted only after the park. A serialization failure skips the event but leaves the
            // outline parked.
            emitReqReviewReady(notify, result.points(), structureProposal, blockJson);
            recordStage(execution, OutlineStage.EXTRACT, OUTCOME_OK, startedAt);
            runRecorder.finish(execution.runSegment(), OutlineRunRecorder.Outcome.PARKED, null, null);
        } catch (Exception e) {
            // The failed outcome is recorded before failStage, whether or not failStage applies
            // the failure.
            recordStage(execution, OutlineStage.EXTRACT, OUTCOME_FAILED, startedAt);
            failStage(execution, OutlineStage.EXTRACT, e);
        }
    }

    /** Score the extracted points' relevance and persist it if the attempt still owns the outline. */
    private void applyRelevanceScores(OutlineExecutionContext execution,
                                      List<ProvenancedRequiredPoint> points, DocumentFrame frame,
                                      SystemAiSettingsResolvedDto aiSettings) {
        Integer outlineId = execution.outlineId();
        try {
            // The result is indexed by the points' positions, which match the R1..Rn order of the
            // rows inserted in stage 2.
            List<RequirementRelevance> relevanceByIndex = relevanceScoringService.scoreExtractedPoints(
                    outlineId, execution.runSegment(), points, frame, aiSettings, execution.notifier());
            // A take-over only logs here. Stage 2 itself continues until a later guarded step
            // stops it.
            if (!persistIfStillOwned(execution, () -> requirementRepository.batchUpdateRelevance(
                    outlineId, execution.workspaceId(), relevanceByIndex))) {
                logTakenOver(outlineId, OutlineStage.EXTRACT);
            }
        } catch (Exception e) {
            // A failed pass leaves requirements unscored — never dropped.
            log.warn("Relevance scoring did not complete for outline {} — requirements stay unscored: {}",
                    outlineId, e.getMessage());
        }
    }

    /**
     * @return the persisted round's block JSON when the agent asks, or {@code null} when it does
     *         not — having added no round
     */
    private String persistReqReviewRoundIfAsked(OutlineExecutionContext execution,
                                                OutlineGatePlannerService.ReqReviewContext context,
                                                SystemAiSettingsResolvedDto aiSettings)
            throws Exception {
        Integer outlineId = execution.outlineId();
        Integer workspaceId = execution.workspaceId();
        // The current highest REQ_REVIEW round is passed as the prior-round count. It is
        // zero-based after a re-extract has cleared the gate's rounds.
        ClarificationDecision decision = gatePlannerService.evaluateReqReview(outlineId, execution.runSegment(), context,
                clarificationRepository.findMaxRound(outlineId, workspaceId, ClarificationGate.REQ_REVIEW), aiSettings);
        if (decision != null && decision.shouldAsk() && decision.block() != null) {
            String blockJson = objectMapper.writeValueAsString(decision.block());
            ProposalOutlineClarification round = new ProposalOutlineClarification();
            round.setProposalOutlineId(outlineId);
            round.setWorkspaceId(workspaceId);
            round.setGate(ClarificationGate.REQ_REVIEW.name());
            round.setBlock(JSONB.valueOf(blockJson));
            createRoundIfStillOwned(round, execution, ClarificationGate.REQ_REVIEW);
            return blockJson;
        }
        return null;
    }

    /**
     * Build the structure proposal the REQ_REVIEW gate shows, labelled with the primary document's
     * type; a failed build falls back to the flat structure.
     */
    private StructureProposal buildStructureFromRequirements(Integer outlineId,
                                                             OutlineRunRecorder.Segment segment,
                                                             List<ProposalOutlineDocument> documents,
                                                             DocumentFrame frame,
                                                             List<ProvenancedRequiredPoint> points,
                                                             SystemAiSettingsResolvedDto aiSettings) {
        try {
            // Each point is passed as its section reference, text, model origin and category.
            List<RequiredPoint> requirements = points.stream()
                    .map(p -> new RequiredPoint(p.sectionRef(), p.text(), p.llmOrigin(), p.category()))
                    .toList();
            // The label is the primary document's type label, or the UNKNOWN type's label when no
            // document is marked primary.
            String label = documents.stream().filter(d -> Boolean.TRUE.equals(d.getIsPrimary()))
                    .findFirst().map(ProposalOutlineDocument::getDocTypeLabel)
                    .orElse(OutlineDocumentType.UNKNOWN.label());
            return structureProposalService.propose(outlineId, segment, label, frame.howToMapToOutline(),
                    requirements, aiSettings);
        } catch (Exception e) {
            log.warn("Structure build from requirements failed — using flat fallback: {}", e.getMessage());
            outlineMetrics.recordDegrade(OutlineMetrics.Degrade.FLAT_STRUCTURE_FALLBACK);
            runRecorder.recordDegrade(segment, OutlineMetrics.Degrade.FLAT_STRUCTURE_FALLBACK);
            // A failed build is recorded as a degrade on both instruments before the flat plan is
            // returned.
            return StructureProposal.flatFallback();
        }
    }

    private OutlineGatePlannerService.ReqReviewContext buildReqReviewContext(List<ProvenancedRequiredPoint> points,
                                                                             int totalBatches, int failedBatches) {
        // Counts use the verification enum names as keys.
        Map<String, Long> verificationCounts = points.stream()
                .collect(Collectors.groupingBy(p -> p.verification().name(), Collectors.counting()));
        // Points without a category are left out of the category counts.
        Map<String, Long> categoryCounts = points.stream()
                .filter(p -> p.category() != null)
                .collect(Collectors.groupingBy(ProvenancedRequiredPoint::category, Collectors.counting()));
        // Up to five texts from unverified points, in extraction order.
        List<String> unverifiedSamples = points.stream()
                .filter(p -> p.verification() == RequirementVerification.UNVERIFIED)
                .map(ProvenancedRequiredPoint::text)
                .limit(MAX_UNVERIFIED_SAMPLES)
                .toList();
        return new OutlineGatePlannerService.ReqReviewContext(points.size(), verificationCounts, categoryCounts,
                unverifiedSamples, failedBatches, totalBatches);
    }

    private void emitReqReviewReady(BiConsumer<ProposalOutlineEventType, String> notify,
                                    List<ProvenancedRequiredPoint> points,
                                    StructureProposal structureProposal, String blockJson) {
        try {
            // A verification with no points is missing from this map; the getOrDefault calls below
            // report it as 0.
            Map<RequirementVerification, Long> counts = points.stream()
                    .collect(Collectors.groupingBy(ProvenancedRequiredPoint::verification, Collectors.counting()));
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("requirementsFound", points.size());
            payload.put("verified", counts.getOrDefault(RequirementVerification.VERIFIED, 0L));
            payload.put("fuzzyMatch", counts.getOrDefault(RequirementVerification.FUZZY_MATCH, 0L));
            payload.put("unverified", counts.getOrDefault(RequirementVerification.UNVERIFIED, 0L));
            // The structure proposal is nested as a JSON object, while the block stays an escaped
            // string.
            payload.put("structureProposal", structureProposal);
            payload.put("block", blockJson);
            notify.accept(ProposalOutlineEventType.REQ_REVIEW_READY, objectMapper.writeValueAsString(payload));
        } catch (Exception e) {
            // The exception is logged and swallowed, so stage 2 still records success and finishes
            // its segment without the event.
            log.warn("Failed to serialize REQ_REVIEW_READY payload for stage 2: {}", e.getMessage());
        }
    }

    /** Provenanced points -> active extracted requirement rows, labelled R1..Rn. */
    private List<ProposalOutlineRequirement> toRequirementRows(Integer outlineId, Integer workspaceId,
                                                               List<ProvenancedRequiredPoint> points,
                                                               List<RequirementRelevance> relevanceByIndex,
                                                               Map<String, Integer> typeIdsByName) {
        List<ProposalOutlineRequirement> rows = new ArrayList<>();
        // One-based: the first point becomes R1 with order index 1.
        int index = 1;
        for (ProvenancedRequiredPoint point : points) {
            ProposalOutlineRequirement row = new ProposalOutlineRequirement();
            row.setProposalOutlineId(outlineId);
            row.setWorkspaceId(workspaceId);
            row.setRefLabel("R" + index);
            row.setOrderIndex(index);
            row.setRestatedText(point.text());
            // The free-form category resolves to the workspace's requirement type; the AI's
            // own pick is kept separately.
            Integer typeId = RequirementTypeResolver.idFor(typeIdsByName, point.category());
            // The resolved id is stored twice: as the current type and as the AI's pick, so a
            // later user change to the first still keeps the second.
            row.setRequirementTypeId(typeId);
            row.setAiRequirementTypeId(typeId);
            row.setVerbatimQuote(point.quote());
            row.setSourceDocumentId(point.sourceDocumentId());
            row.setParagraphIndexStart(point.paragraphStart());
            row.setParagraphIndexEnd(point.paragraphEnd());
            // The section reference is cut to 100 characters.
            row.setSectionRef(OutlineFieldTruncator.truncateField(FIELD_SECTION_REF, point.sectionRef(), 100));
            row.setPageNumber(point.pageNumber());
            row.setVerification(point.verification().name());
            row.setOrigin(RequirementOrigin.EXTRACTED.name());
            row.setStatus(RequirementStatus.ACTIVE.name());
            row.setAlternateLocations(alternateLocationsJsonb(point));
            // Index has already advanced past this row, so index - 1 is the point's zero-based
            // position. R3, for example, reads relevance entry 2.
            row.setRelevance(relevanceAt(relevanceByIndex, index - 1));
            rows.add(row);
            index++;
        }
        return rows;
    }

    /** Pre-scored relevance name; null when no score exists for the index. */
    private String relevanceAt(List<RequirementRelevance> relevanceByIndex, int index) {
        // A null or short list yields null, so with the empty list from stage 2 every row starts
        // unscored.
        if (relevanceByIndex == null || index >= relevanceByIndex.size()) {
            return null;
        }
        RequirementRelevance relevance = relevanceByIndex.get(index);
        return relevance == null ? null : relevance.name();
    }

    private JSONB alternateLocationsJsonb(ProvenancedRequiredPoint point) {
        // Points without alternates store null rather than an empty JSON array.
        if (point.alternates() == null || point.alternates().isEmpty()) {
            return null;
        }
        try {
            return JSONB.valueOf(objectMapper.writeValueAsString(point.alternates()));
        } catch (Exception e) {
            // The alternates are dropped for this one row; the rest of the extraction is
            // unaffected.
            log.warn("Failed to serialize alternate locations for '{}': {}", point.text(), e.getMessage());
            return null;
        }
    }

    /**
     * Apply the type-review override to the primary document and confirm every document. An
     * archetype override sets the type key and label; a free-form-label override leaves
     * {@code doc_type_key} null, stores the label and drops the stored frame.
     */
    private void applyTypeReviewEffects(Integer outlineId, Integer workspaceId) {
        // Runs inside the confirm's claim transaction, so these updates commit or roll back with
        // the claim.
        List<ProposalOutlineDocument> documents = documentRepository.findByOutlineId(outlineId, workspaceId);
        List<ProposalOutlineClarification> rounds = clarificationRepository.findByOutlineIdAndGate(
                outlineId, workspaceId, ClarificationGate.TYPE_REVIEW);
        // A null override leaves every document's detected type as it is.
        OutlineGatePlannerService.TypeReviewOverride override = gatePlannerService.resolveTypeOverride(rounds, objectMapper);

        // All documents in one confirm get the same confirmation time.
        OffsetDateTime now = OffsetDateTime.now();
        for (ProposalOutlineDocument document : documents) {
            // The override applies to the primary document only. Every document is confirmed
            // either way.
            if (override != null && Boolean.TRUE.equals(document.getIsPrimary())) {
                applyTypeOverride(document, override);
            }
            document.setUserConfirmed(true);
            // The username comes from the request thread's context, which is why this runs in
            // confirmGate and not in the stage body.
            document.setConfirmedBy(ContextManager.getContext().getUsername());
            document.setConfirmedAt(now);
            documentRepository.update(document, workspaceId);
        }
    }

    private void applyTypeOverride(ProposalOutlineDocument document, OutlineGatePlannerService.TypeReviewOverride override) {
        // An archetype takes precedence over a free-form label when both are present.
        if (override.archetype() != null) {
            document.setDocTypeKey(override.archetype().name());
            document.setDocTypeLabel(override.archetype().label());
        } else if (StringUtils.isNotBlank(override.freeFormLabel())) {
            document.setDocTypeKey(null); // the label is authoritative for the override
            document.setDocTypeLabel(OutlineFieldTruncator.truncateField(FIELD_DOC_TYPE_LABEL, override.freeFormLabel(), 300));
            clearStoredFrame(document);
        }
    }

    /**
     * Remove the {@code frame} entry from the document's {@code characterization}, keeping the
     * rest. Best-effort: a missing or unparseable blob is left as it is.
     */
    private void clearStoredFrame(ProposalOutlineDocument document) {
        if (document.getCharacterization() == null) {
            return;
        }
        try {
            // Parses the stored JSON. Anything other than an object with a frame key returns early
            // and keeps the original blob.
            JsonNode root = objectMapper.readTree(document.getCharacterization().data());
            if (!(root instanceof ObjectNode objectNode) || !objectNode.has("frame")) {
                return;
            }
            objectNode.remove("frame");
            // Re-serializes the remaining keys into the document, which the caller then saves.
            document.setCharacterization(JSONB.valueOf(objectMapper.writeValueAsString(objectNode)));
        } catch (Exception e) {
            log.warn("Failed to strip stale frame from characterization for outline document {}: {}",
                    document.getId(), e.getMessage());
        }
    }

    private OutlineDocumentType primaryType(List<ProposalOutlineDocument> documents) {
        // Without a primary document the type is UNKNOWN. Otherwise the stored key goes through
        // OutlineDocumentType.fromString.
        return documents.stream().filter(d -> Boolean.TRUE.equals(d.getIsPrimary())).findFirst()
                .map(d -> OutlineDocumentType.fromString(d.getDocTypeKey()))
                .orElse(OutlineDocumentType.UNKNOWN);
    }

    // ---- Shared helpers ----

    private void requireStatus(ProposalOutline outline, ProcessingStatus expected) {
        // Compares with the stored status string. Any mismatch, including a null status, is
        // reported as NOT_AT_GATE.
        if (!expected.toDbString().equals(outline.getProcessingStatus())) {
            throw new OutlineConflictException(OutlineErrorCode.NOT_AT_GATE);
        }
    }

    private ProcessingStatus gateStatus(ClarificationGate gate) {
        // Any gate other than TYPE_REVIEW maps to the requirements gate status.
        return gate == ClarificationGate.TYPE_REVIEW
                ? ProcessingStatus.AWAITING_TYPE_REVIEW
                : ProcessingStatus.AWAITING_REQ_REVIEW;
    }

    /**
     * True when the user-acceptance gates are active. When the {@code OUTLINE_USER_GATES}
     * flag is off, stage 1 auto-confirms the type review and stage 2 auto-confirms the requirements,
     * so neither parks for user acceptance.
     */
    private boolean userGatesEnabled() {
        return featureFlagService.isEnabled(FeatureFlag.OUTLINE_USER_GATES);
    }

    /**
     * Auto-confirm the detected types after stage 1 when the gates are disabled, emit the
     * classification-detected event, then continue into stage 2 within the same async task.
     */
    private void autoConfirmTypeReview(List<ProposalOutlineDocument> rows, OutlineExecutionContext execution) {
        Integer outlineId = execution.outlineId();
        BiConsumer<ProposalOutlineEventType, String> notify = execution.notifier();
        // CLASSIFYING -> EXTRACTING in one ownership-verified update; the emit is conditional on it.
        int advanced = outlineRepository.updateStatusIfOwned(outlineId, execution.workspaceId(), execution.attemptRunId(),
                ProcessingStatus.CLASSIFYING.toDbString(), ProcessingStatus.EXTRACTING.toDbString());
        // A zero count means the status moved or the attempt lost the outline, so stage 2 never
        // starts.
        if (advanced == 0) {
            log.warn("outline {} left CLASSIFYING before auto-confirm (reaped?) — abandoning stage 1",
                    outlineId);
            return;
        }
        log.info("outline {} user gates disabled — auto-confirming detected types", outlineId);
        // Stands in for TYPE_REVIEW_READY when no user reviews the types.
        emitPrimaryClassificationDetected(rows, notify);
        // Seed the progress readout before stage 2's first event.
        notify.accept(ProposalOutlineEventType.DOCUMENT_PROGRESS, EXTRACTION_STARTING_PAYLOAD);
        // Runs on the same executor thread, with no new dispatch or queue slot. The same run
        // segment spans both stages.
        runStage2(execution);
    }

    /**
     * Emit a {@code CLASSIFICATION_DETECTED} event for the primary classification — the non-gated
     * analogue of {@code TYPE_REVIEW_READY}.
     */
    private void emitPrimaryClassificationDetected(List<ProposalOutlineDocument> rows,
                                                   BiConsumer<ProposalOutlineEventType, String> notify) {
        ProposalOutlineDocument primary = rows.stream()
                .filter(row -> Boolean.TRUE.equals(row.getIsPrimary())).findFirst().orElse(null);
        if (primary == null) {
            return;
        }
        // A null confidence counts as 0.
        double confidence = primary.getConfidence() == null ? 0.0 : primary.getConfidence().doubleValue();
        String label = StringUtils.defaultIfBlank(primary.getDocTypeLabel(), OutlineDocumentType.UNKNOWN.label());
        // The archetype label is null when there is no archetype key or when it matches the label.
        String archetypeLabel = archetypeLabelFor(primary.getDocTypeKey(), label);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", primary.getDocTypeKey());
        payload.put("label", label);
        payload.put("confidence", confidence);
        // No user to ask, so a human-readable line replaces the type-review block.
        payload.put("message", archetypeLabel == null
                ? String.format("Detected %s (%d%%)", label, Math.round(confidence * 100))
                : String.format("Detected %s — %s (%d%%)", label, archetypeLabel, Math.round(confidence * 100)));
        try {
            notify.accept(ProposalOutlineEventType.CLASSIFICATION_DETECTED, objectMapper.writeValueAsString(payload));
        } catch (Exception e) {
            log.warn("Failed to serialize classification-detected payload: {}", e.getMessage());
        }
    }

    /**
     * The archetype label to show alongside a free-form label: null when no archetype key is set
     * or when the archetype's label matches the free-form label.
     */
    private String archetypeLabelFor(String docTypeKey, String freeFormLabel) {
        if (StringUtils.isBlank(docTypeKey)) {
            return null;
        }
        String archetypeLabel = OutlineDocumentType.fromString(docTypeKey).label();
        // Compared case-insensitively, so a label that only differs from the archetype label in
        // case is not shown twice.
        return archetypeLabel.equalsIgnoreCase(freeFormLabel) ? null : archetypeLabel;
    }

    /**
     * Auto-confirm the extracted requirements and the proposed structure after stage 2 when the gates
     * are disabled, then continue into stage 3 within the same async task — the requirements-review
     * analogue of {@link #autoConfirmTypeReview}.
     */
    private void autoConfirmReqReview(OutlineExecutionContext execution) {
        Integer outlineId = execution.outlineId();
        Integer workspaceId = execution.workspaceId();
        BiConsumer<ProposalOutlineEventType, String> notify = execution.notifier();
        // EXTRACTING -> GENERATING in one ownership-verified update.
        int advanced = outlineRepository.updateStatusIfOwned(outlineId, workspaceId, execution.attemptRunId(),
                ProcessingStatus.EXTRACTING.toDbString(), ProcessingStatus.GENERATING.toDbString());
        if (advanced == 0) {
            log.warn("outline {} left EXTRACTING before auto-confirm (reaped?) — abandoning stage 2",
                    outlineId);
            return;
        }
        // Re-read after the status move to get the owner type and owner id that stage 3 needs.
        ProposalOutline outline = outlineRepository.findById(outlineId, workspaceId)
                .orElseThrow(() -> new OutlineNotFoundException("No outline " + outlineId));
        log.info("outline {} user gates disabled — auto-confirming extracted requirements and proposed structure",
                outlineId);
        // Tell the client generation has started, then run stage 3 inline within this same async task.
        notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE, GENERATING_OUTLINE_MESSAGE);
        // Runs inline on the executor thread, continuing the same segment and context.
        runStage3(outline.getOwnerType(), outline.getOwnerId(), execution);
    }

    /**
     * Throws {@link OutlineNotConfiguredException} unless a provider is configured for outlines,
     * then checks that generation is available.
     */
    private void requireLlmConfigured() {
        // Checked before availability, so an unconfigured provider reports
        // OutlineNotConfiguredException even during an outage.
        if (!llmFeatureProviderResolver.isConfigured(LlmFeature.PROPOSAL_OUTLINE)) {
            throw new OutlineNotConfiguredException();
        }
        requireOutlineGenerationAvailable();
    }

    /**
     * Throws {@link GenAiDisabledException} while generative AI is unavailable for outlines.
     */
    private void requireOutlineGenerationAvailable() {
        if (!llmFeatureGate.isAvailable(LlmFeature.PROPOSAL_OUTLINE)) {
            throw new GenAiDisabledException();
        }
    }

    /**
     * Run the write set under row lock iff the dispatched attempt still owns the outline. The check
     * and the writes share a transaction; a {@code false} return means the work was discarded.
     */
    private boolean persistIfStillOwned(OutlineExecutionContext execution, Runnable writes) {
        return Boolean.TRUE.equals(transactionTemplate.execute(tx -> {
            // The lock and the ownership check share one transaction with the writes. A throw from
            // the writes rolls them all back and propagates to the caller.
            if (!outlineRepository.lockAndVerifyOwned(execution.outlineId(),
                    execution.workspaceId(), execution.attemptRunId())) {
                return false;
            }
            writes.run();
            return true;
        }));
    }

    /** Stage 2's structure plan write. */
    private void writeStructurePlan(OutlineExecutionContext execution, StructureProposal structureProposal) {
        try {
            outlineRepository.updateStructurePlanIfOwned(execution.outlineId(), execution.workspaceId(),
                    execution.attemptRunId(), JSONB.valueOf(objectMapper.writeValueAsString(structureProposal)));
        } catch (JsonProcessingException e) {
            // Thrown inside the guarded transaction, so it rolls back and stage 2 fails through
            // its own catch.
            throw new IllegalStateException("Could not serialize the structure proposal", e);
        }
    }

    private void logTakenOver(Integer outlineId, OutlineStage stage) {
        log.warn("outline {} was taken over during stage {} — discarding this attempt's work", outlineId, stage);
    }

    /**
     * A rejected dispatch must not strand the outline in an in-flight status: revert to the
     * predecessor (emitting {@code FAILED} when reverting to {@code FAILED}) and throw
     * {@link OutlineServiceBusyException}. The revert is ownership-guarded: if the row already
     * moved on, this only logs before throwing.
     */
    private void revertGateOnRejection(OutlineExecutionContext execution, ProcessingStatus from, ProcessingStatus to,
                                       OutlineStage restoreStage, RejectedExecutionException cause) {
        Integer outlineId = execution.outlineId();
        // A null transaction result counts as zero rows reverted.
        int reverted = Optional.<Integer>ofNullable(transactionTemplate.execute(tx -> {
            // Reverting to FAILED also restores the failed stage and the busy message. Any other
            // target is a plain compare-and-set back to the gate status.
            int applied = to == ProcessingStatus.FAILED
                    ? outlineRepository.failBackFromClaimIfOwned(outlineId, execution.workspaceId(), execution.attemptRunId(),
                            from.toDbString(), restoreStage == null ? null : restoreStage.name(),
                            SERVICE_BUSY_MESSAGE)
                    : outlineRepository.updateStatusIfOwned(outlineId, execution.workspaceId(), execution.attemptRunId(),
                            from.toDbString(), to.toDbString());
            // Only a revert to FAILED that took effect emits FAILED, and it sends the plain
            // message rather than a JSON payload.
            if (applied > 0 && to == ProcessingStatus.FAILED) {
                execution.notifier().accept(ProposalOutlineEventType.FAILED, SERVICE_BUSY_MESSAGE);
            }
            return applied;
        })).orElse(0);
        if (reverted == 0) {
            log.warn("Gate-exit dispatch rejected for outline {} (executor queue saturated) — could not revert {} back to {} (status already changed)",
                    outlineId, from, to, cause);
        } else {
            log.warn("Gate-exit dispatch rejected for outline {} (executor queue saturated) — reverted {} back to {}",
                    outlineId, from, to, cause);
        }
        // Thrown whether or not the revert took effect, so the caller always sees busy.
        throw new OutlineServiceBusyException(SERVICE_BUSY_MESSAGE);
    }

    /**
     * Run a stage body under the idle heartbeat so a long-quiet stage still emits
     * {@code STILL_PROCESSING}. Any event forwarded through the tracked context resets the idle
     * clock. An uncaught throwable is reported as a stage failure; errors are rethrown.
     */
    void runStageWithHeartbeat(OutlineStage outlineStage, OutlineExecutionContext execution,
                               Consumer<OutlineExecutionContext> stage) {
        Integer outlineId = execution.outlineId();
        // Every forwarded event (including real progress) resets the idle clock.
        AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
        // Every event the stage body sends goes through this wrapper, which stamps the activity
        // time before forwarding.
        OutlineExecutionContext tracked =
                execution.publishingThrough((type, message) -> {
                    lastActivity.set(System.currentTimeMillis());
                    execution.notifier().accept(type, message);
                });
        // Null when heartbeats are disabled, which the finally block allows for.
        ScheduledFuture<?> heartbeat = scheduleIdleHeartbeat(outlineId, lastActivity, tracked.notifier());
        try {
            stage.accept(tracked);
        } catch (Throwable t) {
            // Exceptions end here after the failure report. Errors are reported, then rethrown,
            // and reach dispatchStage's completion log.
            reportUncaughtStageFailure(outlineStage, t, tracked);
            // Errors are still rethrown after the failure transition; exceptions end here.
            if (t instanceof Error error) {
                throw error;
            }
        } finally {
            // Cancelled without interrupting, so a heartbeat already sending finishes its event.
            if (heartbeat != null) {
                heartbeat.cancel(false);
            }
        }
    }

    /**
     * Last-resort failure report for anything the stage body did not handle. The reporting call
     * itself must never mask the original throwable.
     */
    private void reportUncaughtStageFailure(OutlineStage stage, Throwable t,
                                            OutlineExecutionContext execution) {
        Integer outlineId = execution.outlineId();
        try {
            // Reports through the same path as the stage bodies, so ownership still decides
            // whether anything is written.
            failStage(execution, stage, t);
        } catch (Throwable reportingFailure) {
            // A second failure must not hide the original; both land in the log.
            log.error("Could not report uncaught {} failure for outlineId={} — original failure follows",
                    stage, outlineId, t);
            log.error("Reporting the failure for outlineId={} itself failed", outlineId, reportingFailure);
        }
    }

    /**
     * Run the purge under row lock iff the attempt still owns the outline, then the body. A taken-over
     * anchor discards the purge and skips the body; a failed purge fails the stage.
     */
    private void purgeThenRun(OutlineStage stage, OutlineExecutionContext tracked,
                              Runnable purge, Runnable body) {
        try {
            // A take-over skips the body, and no failure is recorded for the newer attempt.
            if (!persistIfStillOwned(tracked, purge)) {
                logTakenOver(tracked.outlineId(), stage);
                return;
            }
        } catch (Exception e) {
            log.error("Send-back cleanup failed for outlineId={} before stage {}",
                    tracked.outlineId(), stage, e);
            // The failure is recorded against this attempt, and the body never runs on a
            // half-purged outline.
            failStage(tracked, stage, e);
            return;
        }
        // The body runs outside the purge's transaction, after it has committed.
        body.run();
    }

    /** A source-not-readable failure fails the stage before any analysis work. */
    private void runOnReadableSources(OutlineStage stage, OutlineExecutionContext tracked,
                                      Supplier<List<Integer>> documentIds, Runnable body) {
        try {
            // The supplier is read here on the executor thread. For a gate confirm, that means the
            // rows as they are when the task starts.
            streamingService.requireSourcesReadable(documentIds.get());
        } catch (Exception e) {
            // Any exception from the check becomes a stage failure, and the body does not run.
            failStage(tracked, stage, e);
            return;
        }
        body.run();
    }

    /** Source document ids recorded for the outline. */
    private List<Integer> recordedSourceIds(OutlineExecutionContext execution) {
        return recordedSourceIds(execution.outlineId(), execution.workspaceId());
    }

    private List<Integer> recordedSourceIds(Integer outlineId, Integer workspaceId) {
        // The ids come in the repository's row order.
        return documentRepository.findByOutlineId(outlineId, workspaceId).stream()
                .map(ProposalOutlineDocument::getNextgenDocumentId).toList();
    }

    /**
     * One dispatch wrapper for every stage: the body runs on the executor, with the outline
     * feature's provider pinned, under the idle heartbeat. A full queue throws
     * {@link RejectedExecutionException} to the caller.
     */
    private void dispatchStage(OutlineStage stage, OutlineExecutionContext execution,
                               Consumer<OutlineExecutionContext> body) {
        Integer outlineId = execution.outlineId();
        // runAsync hands the task to the executor at once, so AbortPolicy's rejection surfaces
        // synchronously from this call.
        CompletableFuture.runAsync(
                () -> LlmProviderPins.pinning(LlmFeature.PROPOSAL_OUTLINE,
                        () -> runStageWithHeartbeat(stage, execution, body)),
                executorService).whenComplete((ignored, thrown) -> {
            // Stage bodies handle their own exceptions, so mostly Errors rethrown by
            // runStageWithHeartbeat reach this log.
            if (thrown != null) {
                log.error("Outline stage {} for outlineId={} ended abnormally", stage, outlineId, thrown);
            }
        });
    }

    private ScheduledFuture<?> scheduleIdleHeartbeat(Integer outlineId, AtomicLong lastActivity,
            BiConsumer<ProposalOutlineEventType, String> tracked) {
        // A zero or negative interval disables heartbeats, as does a missing scheduler.
        if (heartbeatScheduler == null || idleHeartbeatSeconds <= 0) {
            return null;
        }
        long idleMillis = idleHeartbeatSeconds * 1000L;
        // Tick several times per idle window so a heartbeat fires within ~idleMillis/3 of going idle.
        long checkMillis = Math.max(1000L, idleMillis / 3L);
        return heartbeatScheduler.scheduleAtFixedRate(() -> {
            try {
                // With a 30-second window, a stage that has been quiet for 30 seconds or more gets
                // a heartbeat on the next check.
                if (System.currentTimeMillis() - lastActivity.get() >= idleMillis) {
                    // Sent through the wrapped notifier, which resets the activity clock, so
                    // heartbeats repeat once per idle window rather than on every check.
                    tracked.accept(ProposalOutlineEventType.STILL_PROCESSING, STILL_WORKING_MESSAGE);
                }
            } catch (Exception e) {
                // A failed tick is logged and swallowed, so the periodic schedule continues.
                log.warn("Idle heartbeat tick failed for outline {}: {}", outlineId, e.getMessage());
            }
        }, checkMillis, checkMillis, TimeUnit.MILLISECONDS);
    }

    // ---- Stage 3: rebuild + generate -> COMPLETED ----

    void runStage3(String ownerType, Integer ownerId, OutlineExecutionContext execution) {
        Integer outlineId = execution.outlineId();
        Integer workspaceId = execution.workspaceId();
        BiConsumer<ProposalOutlineEventType, String> notify = execution.notifier();
        long startedAt = System.nanoTime();
        try {
            // The owner is resolved from the type and id passed in: from the gate request on a
            // confirm, or from the outline row on auto-confirm.
            OutlineOwnerType type = OutlineOwnerType.fromString(ownerType);
            OutlineOwner owner = ownerResolverRegistry.resolve(type, ownerId, workspaceId);

            List<ProposalOutlineDocument> documents =
                    documentRepository.findByOutlineId(outlineId, workspaceId);
            List<Integer> documentIds = documents.stream()
                    .map(ProposalOutlineDocument::getNextgenDocumentId).toList();
            // Reflects any override applied at the type-review confirm.
            OutlineDocumentType chosenType = primaryType(documents);

            DocumentFrame frame = frameResolutionService.resolveForPrimary(execution, documents,
                    llmFeatureProviderResolver.resolve(LlmFeature.PROPOSAL_OUTLINE));

            // Throws when stage 2's snapshot is missing, which fails GENERATE.
            OrganizedDocument organized = rebuildOrganizedDocument(outlineId, workspaceId);
            // Checkpoint the rebuilt organized content for this attempt before generating.
            checkpointStore.saveOrganized(CheckpointScope.of(outlineId, execution.attemptRunId()),
                    documentIds, organized);
            // The classification is rebuilt from the confirmed primary row, with no candidates.
            DocumentClassification classification = new DocumentClassification(
                    chosenType, primaryConfidence(documents), List.of(), "confirmed at type review");

            // Answers from both gates' rounds are passed on as generation guidance.
            List<OutlineClarificationAnswer> guidance = answeredGuidance(outlineId, workspaceId);
            // Null when no plan is stored or it cannot be read, and generation then proceeds
            // without one.
            StructureProposal structureProposal = readStructureProposal(outlineId);

            ProposalOutlineCreationStrategy.CreateOutlineContext context =
                    ProposalOutlineCreationStrategy.CreateOutlineContext.forDynamic(outlineId, owner,
                            documentIds, frame, classification, guidance, structureProposal,
                            CheckpointScope.of(outlineId, execution.attemptRunId()),
                            execution.runSegment());

            // The dynamic strategy always generates, whatever the primary type.
            GenerationResult result = strategyFactory.getDynamicStrategy().createOutline(context, notify);

            // An outage during generation fails the stage before the result persists.
            requireOutlineGenerationAvailable();
            // The completion commits only if the attempt still owns the outline; links rebuild
            // inside the same unit.
            if (!proposalOutlineService.persistAndCompleteOutline(result, owner, execution,
                    () -> linkService.rebuildLinks(outlineId, workspaceId, execution.runSegment()))) {
                // A take-over drops the result and records no completion metrics.
                log.warn("outline {} was taken over while stage 3 generated — discarding its result", outlineId);
                return;
            }
            // Measured after the completion committed; a failure here only loses the measurement.
            recordOutlineShape(execution, result);
            recordStage(execution, OutlineStage.GENERATE, OUTCOME_OK, startedAt);
            // Uses the literal completed outcome, equal to OUTCOME_COMPLETED.
            outlineMetrics.recordRun("completed", null, TRIGGER_PIPELINE);
            runRecorder.finish(execution.runSegment(), OutlineRunRecorder.Outcome.COMPLETED, null, null);
        } catch (Exception e) {
            recordStage(execution, OutlineStage.GENERATE, OUTCOME_FAILED, startedAt);
            failStage(execution, OutlineStage.GENERATE, e);
        }
    }

    /** Shape + coverage of the completed outline into the run record; a failure here only
     * loses the measurement, not the outline. */
    private void recordOutlineShape(OutlineExecutionContext execution, GenerationResult result) {
        try {
            // Computed from the outline structure, with fallback detected from the result's risks.
            // The other inputs are fixed as null and 0.
            OutlineRunMetrics metrics = metricsCalculator.compute(
                    result.outlineStructure(), null,
                    OutlineMetricsCalculator.detectFallbackFromRisks(result.risksAndAmbiguities()), 0L);
            runRecorder.recordOutlineShape(execution.runSegment(), metrics.totalNodes(),
                    metrics.maxDepth(), metrics.coverageRatio());
        } catch (Exception e) {
            log.warn("Could not measure outline shape for outlineId={}: {}", execution.outlineId(), e.getMessage());
        }
    }

    private OrganizedDocument rebuildOrganizedDocument(Integer outlineId, Integer workspaceId) throws Exception {
        // Read without a lock; ownership is checked later, when the result persists.
        ProposalOutline outline = outlineRepository.findById(outlineId, workspaceId)
                .orElseThrow(() -> new OutlineNotFoundException("No outline " + outlineId));
        if (outline.getOrganizedContent() == null) {
            // Stage 3 needs stage 2's organized snapshot and fails without it.
            throw new IllegalStateException("Stage 3 requires stage-2 organized content for outline " + outlineId);
        }
        OrganizedContentSnapshot snapshot = objectMapper.readValue(
                outline.getOrganizedContent().data(), OrganizedContentSnapshot.class);
        List<ProposalOutlineRequirement> active =
                requirementRepository.findActiveByOutlineId(outlineId, workspaceId);
        // Curated points are rebuilt from the active requirement rows confirmed at the gate.
        Map<Integer, String> typeNames = typeNamesFor(workspaceId, active);
        // Each curated point carries the row's R-label, restated text, section reference, and type
        // name with its relevance trailer.
        List<RequiredPoint> curated = active.stream()
                .map(r -> new RequiredPoint(r.getRefLabel(), r.getRestatedText(),
                        r.getSectionRef(), categoryWithRelevance(r, typeNames)))
                .toList();
        // The snapshot's sections and batch counts are combined with the curated rows.
        return new OrganizedDocument(snapshot.sections(), curated,
                snapshot.totalBatches(), snapshot.failedBatches(), snapshot.cappedSections());
    }

    /** Resolved type names for the requirements' type ids. */
    private Map<Integer, String> typeNamesFor(Integer workspaceId, List<ProposalOutlineRequirement> rows) {
        // Keyed by type id. Ids the mapper does not return stay absent and resolve to General.
        Map<Integer, String> names = new HashMap<>();
        requirementDtoMapper.typesFor(workspaceId, rows)
                .forEach((id, type) -> names.put(id, type.getName()));
        return names;
    }

    private static String typeNameOf(ProposalOutlineRequirement row, Map<Integer, String> typeNames) {
        // A null or unknown type id falls back to General.
        return typeNames.getOrDefault(row.getRequirementTypeId(), "General");
    }

    /** The requirement's type name, with its relevance appended as a " | relevance: ..." trailer when set. */
    private static String categoryWithRelevance(ProposalOutlineRequirement requirement,
                                                Map<Integer, String> typeNames) {
        String category = typeNameOf(requirement, typeNames);
        if (StringUtils.isBlank(requirement.getRelevance())) {
            return category;
        }
        // A type named Security with a stored relevance becomes Security | relevance: followed by
        // the lower-cased relevance name.
        return category + " | relevance: " + requirement.getRelevance().toLowerCase(Locale.ROOT);
    }

    private double primaryConfidence(List<ProposalOutlineDocument> documents) {
        // With no primary document, or a null confidence, the result is 0.0.
        return documents.stream().filter(d -> Boolean.TRUE.equals(d.getIsPrimary())).findFirst()
                .map(d -> d.getConfidence() != null ? d.getConfidence().doubleValue() : 0.0)
                .orElse(0.0);
    }

    private StructureProposal readStructureProposal(Integer outlineId) {
        JSONB json = outlineRepository.findStructurePlan(outlineId);
        // A null or blank plan is treated as no plan.
        if (json == null || StringUtils.isBlank(json.data())) {
            return null;
        }
        try {
            return objectMapper.readValue(json.data(), StructureProposal.class);
        } catch (Exception e) {
            // An unreadable plan is logged, and generation proceeds as if there were none.
            log.warn("Unreadable structure_plan for outline {} — generating without it: {}", outlineId, e.getMessage());
            return null;
        }
    }

    private List<OutlineClarificationAnswer> answeredGuidance(Integer outlineId, Integer workspaceId) {
        List<OutlineClarificationAnswer> guidance = new ArrayList<>();
        // Gates in enum declaration order, each gate's rounds in repository order.
        for (ClarificationGate gate : ClarificationGate.values()) {
            for (ProposalOutlineClarification round :
                    clarificationRepository.findByOutlineIdAndGate(outlineId, workspaceId, gate)) {
                // Unanswered rounds, such as the open round of a gate confirmed without answering,
                // add nothing.
                if (round.getAnswers() == null) {
                    continue;
                }
                try {
                    guidance.addAll(objectMapper.readValue(round.getAnswers().data(),
                            objectMapper.getTypeFactory().constructCollectionType(
                                    List.class, OutlineClarificationAnswer.class)));
                } catch (Exception e) {
                    // An unreadable round is skipped, and the remaining rounds still contribute.
                    log.warn("Skipping unreadable answers for outline {} {} round {}",
                            outlineId, gate, round.getRound());
                }
            }
        }
        return guidance;
    }

    /** Mutation applied in the same transaction as the gate-exit claim. */
    @FunctionalInterface
    private interface GateEffects {
        /**
         * May throw checked exceptions; claimGateInTransaction wraps them so that the claim and
         * the segment open roll back.
         */
        void applyTo(OutlineExecutionContext recording) throws Exception;
    }

    /** What the retry claim handed the stage body: the outline, the stage, the attempt and its segment. */
    private record RetryClaim(Integer outlineId, OutlineStage stage,
                              RunReference attempt, OutlineRunRecorder.Segment runSegment) { }

    /** Intermediate organized result persisted to {@code organized_content} for stage 3. */
    record OrganizedContentSnapshot(Map<String, String> sections, int totalBatches, int failedBatches,
                                    int cappedSections) { }
}
