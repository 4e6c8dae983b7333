/*
 * Serves two chat entry points, an ungrounded turn and a retrieval-grounded turn. Each one
 * validates the request on the calling thread and then opens a Server-Sent Events stream bound to
 * the caller's per-user slot. Rejections surface as ordinary errors before any stream exists; the
 * grounded path adds a collections check and builds a request context. The stream body then runs
 * optional graphic-intent classification and clarification, plus source resolution and retrieval
 * on the grounded path, checking the session's cancellation flag after each model call before
 * handing synthesis to VisiAsyncService. Each body owns a VisiChatTimer until that handoff, and
 * finishUnlessHandedOff closes it on every other exit with the outcome chosen along the way.
 */
package com.calvitra.visi.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.exception.CollectionRefreshFailedException;
import com.calvitra.collection.service.RequestContextService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.entity.Context;
import com.calvitra.llmconfig.exception.LlmFeatureNotConfiguredException;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.CollectionsSettingsService;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.rag.exception.RagApiResponseException;
import com.calvitra.ratelimiting.VisiChatBucketService;
import com.calvitra.sse.api.SseFlows;
import com.calvitra.sse.exception.SubscriptionCapacityExceededException;
import com.calvitra.sse.security.SsePrincipal;
import com.calvitra.sse.transientstream.DisconnectPolicy;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.sse.transientstream.SseRequestBuilder;
import com.calvitra.sse.transientstream.TransientSessionRegistry;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;
import com.calvitra.visi.dto.CitationSource;
import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.dto.ClarificationDecision;
import com.calvitra.visi.dto.RagRetrievalResult;
import com.calvitra.visi.dto.RagSynthesisContext;
import com.calvitra.visi.dto.RetrievalNotice;
import com.calvitra.visi.dto.UnsearchableDocumentsNotice;
import com.calvitra.visi.dto.VisiChatErrorPayload;
import com.calvitra.visi.entity.RagChatRequest;
import com.calvitra.visi.entity.VisiChatRequest;
import com.calvitra.visi.exception.RagRetrievalException;
import com.calvitra.visi.exception.VisiChatErrorCode;
import com.calvitra.visi.exception.VisiCollectionsUnavailableException;
import com.calvitra.visi.exception.VisiException;
import com.calvitra.visi.exception.VisiUnavailableException;
import com.calvitra.visi.graphics.service.GraphicIntentDecision;
import com.calvitra.visi.graphics.service.VisiGraphicIntentService;
import com.calvitra.visi.sse.VisiChatEvent;
import com.calvitra.visi.sse.VisiChatEventCodec;
import com.calvitra.visi.sse.VisiChatSlots;
import com.calvitra.visi.util.VisiUtil;
import com.calvitra.visi.writer.dto.WriterSourceSelection;
import com.calvitra.visi.writer.dto.WriterStoredCitations;
import com.calvitra.visi.writer.exception.VisiWriterRefusalException;
import com.calvitra.visi.writer.service.CompletedWriterExchange;
import com.calvitra.visi.writer.service.ResolvedChatHistory;
import com.calvitra.visi.writer.service.VisiWriterSources;

import io.github.bucket4j.Bucket;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@Service
@RequiredArgsConstructor
public class VisiService {

    private static final String FEATURE_ID = "-visi-chat";

    /**
     * Maximum number of attached-source names listed to the clarifier, so a turn with many
     * attached documents or collections cannot grow the clarification prompt without bound.
     * {@link #describeAttachedSources} keeps this many of the alphabetically-smallest names.
     */
    static final int MAX_DESCRIBED_SOURCES = 10;

    /**
     * Used when sources are attached but none of them could be described by name, so the
     * clarifier still knows a source is attached.
     */
    static final String UNNAMED_ATTACHED_SOURCE = "An attached source";

    /**
     * {@code DocumentEntityType → Area} for activity logging of Visi chat against the four focus
     * areas ({@code OPPORTUNITY} → BD_CAPTURE, {@code PROPOSAL} → PROPOSALS, {@code CONTRACT} →
     * CONTRACTS, {@code MISC_ANALYSIS} → MISC_ANALYSIS). The ordinary workspace chat
     * ({@link DocumentEntityType#UNLINKED}) is excluded.
     */
    private static final Map<DocumentEntityType, Area> ENTITY_TYPE_AREAS = Map.of(
            DocumentEntityType.OPPORTUNITY, Area.BD_CAPTURE,
            DocumentEntityType.PROPOSAL, Area.PROPOSALS,
            DocumentEntityType.CONTRACT, Area.CONTRACTS,
            DocumentEntityType.MISC_ANALYSIS, Area.MISC_ANALYSIS);

    /**
     * Builds every chat stream through chatStream; nothing else in this class opens a stream.
     */
    private final SseFlows sseFlows;
    private final VisiChatEventCodec visiChatEventCodec;
    /**
     * Keyed by VisiChatSlots.forUser, the same slot key chatStream binds, so cancelChat reaches
     * whichever turn the user currently has running.
     */
    private final TransientSessionRegistry sessionRegistry;
    /**
     * Hands out one token bucket per username; validateRateLimit takes one token per accepted
     * turn.
     */
    private final VisiChatBucketService visiChatBucketService;
    /**
     * Read only in the public entry points on the request thread; the stream bodies use the user
     * and workspace captured in the LlmCallInitiator instead.
     */
    private final ContextManagerService contextManagerService;
    /**
     * Used twice per turn: its runRagChatPipelineAsync dispatches the stream body, and its
     * processChatAsync or processRagChatAsync runs synthesis after the handoff.
     */
    private final VisiAsyncService visiAsyncService;
    private final LlmFeatureGate llmFeatureGate;
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    private final CollectionsSettingsService collectionsSettingsService;
    private final RequestContextService requestContextService;
    /**
     * Runs retrieval for grounded turns and receives a supplier that reads the session's
     * cancellation flag.
     */
    private final VisiRagAgenticPipelineService visiRagAgenticPipelineService;
    /**
     * Decides per turn whether to return a clarifying question instead of answering; both paths
     * call it before any answer is produced.
     */
    private final VisiRagClarifierService visiRagClarifierService;
    /**
     * Receives the focus-area events written by recordChatActivity, and nothing else.
     */
    private final ActivityLogService activityLogService;

    /** Finds attached documents that cannot be searched. Resolved lazily. */
    @Lazy
    @Autowired
    private UnsearchableDocumentsService unsearchableDocumentsService;

    /** The chat history store. Resolved lazily. */
    @Lazy
    @Autowired
    private VisiChatHistory chatHistory;

    /**
     * Classifies whether a turn asks for a graphic. Resolved lazily. Consulted only when the
     * request carried {@code detectGraphic}.
     */
    @Lazy
    @Autowired
    private VisiGraphicIntentService graphicIntentService;

    /**
     * Resolves a turn's retrieval sources — the selected documents plus the collections — behind
     * one id→source map. Resolved lazily.
     */
    @Lazy
    @Autowired
    private RetrievalSourceResolver retrievalSourceResolver;

    /** Cancels the caller's in-flight chat operation. Plain request/response, not an SSE stream. */
    public void cancelChat() {
        // The slot key is derived from the username alone, so the cancellation is not limited to
        // one workspace.
        String username = contextManagerService.getContext().getUsername();
        sessionRegistry.cancel(VisiChatSlots.forUser(username));
    }

    /** Deletes the caller's entire legacy (flat) user-scoped chat history. */
    public void clearChatHistory() {
        // Only the legacy store is targeted, and the call carries the username but no workspace or
        // thread.
        chatHistory.clearLegacy(contextManagerService.getContext().getUsername());
    }

    /**
     * Processes an ungrounded Visi chat request and returns results via Server-Sent Events. The
     * prompt is clarified first and then handed to {@link VisiAsyncService#processChatAsync}.
     *
     * @param chatRequest The chat request containing the user's prompt
     * @return SseEmitter that will receive the streaming response
     */
    public SseEmitter processChat(VisiChatRequest chatRequest) {
        // Context is read here on the request thread; the values are passed down explicitly
        // because the stream body later runs under the dispatcher.
        Context context = contextManagerService.getContext();
        String username = context.getUsername();
        Integer workspaceId = context.getWorkspaceId();

        // Ensure Visi chat is offered before anything else; otherwise Visi can't work at all,
        // so we short-circuit.
        validateGenAiExtractProvider();

        // Validations run BEFORE a stream exists, so the caller gets an ordinary error response.
        ResolvedChatHistory history = chatHistory.resolve(chatRequest, username, workspaceId);
        // Runs after history resolution, so a rejected thread lookup spends no token, but before
        // the prompt check, so a blank prompt still spends one.
        validateRateLimit(username);
        validatePrompt(chatRequest.getUserPrompt());

        // Visi touched this entity — note it on the entity's activity log. Only the four
        // focus areas are recorded; ordinary workspace chat (UNLINKED) is not.
        if (chatRequest.getEntityType() != null) {
            // Recorded before the stream opens, so the event is logged even if the turn later
            // fails, is cancelled or only asks a clarifying question.
            recordChatActivity(username, workspaceId, chatRequest.getEntityType());
        }

        // Built once here and carried into every model call of the turn, so all of them are
        // attributed to this user and workspace.
        LlmCallInitiator initiator = LlmCallInitiator.user(workspaceId, username, ActivityRequestSource.caller());
        // The body lambda runs through the dispatcher configured in chatStream; open returns the
        // SseEmitter that goes back to the caller.
        return chatStream(username, workspaceId, history)
                .execute(session -> runChatPipeline(initiator, chatRequest, history, session))
                .open();
    }

    /** The shared stream definition for user chat turns, bound to the user's Visi chat slot. */
    private SseRequestBuilder<VisiChatEvent> chatStream(
            String username, Integer workspaceId, ResolvedChatHistory history) {
        // Both turn kinds share this definition, so the same user's turns always land in one slot,
        // and even the ungrounded body is dispatched through runRagChatPipelineAsync.
        return sseFlows.request(VisiChatEvent.class)
                .as(new SsePrincipal(username, workspaceId))
                .slot(VisiChatSlots.forUser(username))
                .codec(visiChatEventCodec)
                .onDisconnect(disconnectPolicyFor(history))
                .dispatchWith(visiAsyncService::runRagChatPipelineAsync);
    }

    /**
     * What an emitter transport disconnect does to a running turn: a writer-history turn keeps
     * its producer running, every other turn cancels it.
     */
    public static DisconnectPolicy disconnectPolicyFor(ResolvedChatHistory history) {
        // instanceof is false for null, so a null history also gets CANCEL_PRODUCER; only a Writer
        // history keeps producing after the transport drops.
        return history instanceof ResolvedChatHistory.Writer
                ? DisconnectPolicy.CONTINUE_PRODUCER
                : DisconnectPolicy.CANCEL_PRODUCER;
    }

    /**
     * Records Visi interaction on a focus-area entity's activity log, mapping the entity type to
     * its area ({@link #ENTITY_TYPE_AREAS}) with the VISI sub-area. Unknown entity types and
     * {@code UNLINKED} (ordinary workspace chat) log nothing.
     */
    private void recordChatActivity(
            String username, Integer workspaceId, String entityType) {
        // lookupLiteral turns the request's string into an enum; a null result and UNLINKED both
        // skip the record.
        DocumentEntityType resolved = DocumentEntityType.lookupLiteral(entityType);
        if (resolved != null && resolved != DocumentEntityType.UNLINKED) {
            // Every event uses the GENERATE action, the VISI sub-area and the same description;
            // only the actor, the workspace and the area from ENTITY_TYPE_AREAS vary.
            activityLogService.record(ActivityEvent.builder()
                    .actor(username)
                    .workspace(workspaceId)
                    .area(ENTITY_TYPE_AREAS.get(resolved))
                    .subArea(SubArea.VISI)
                    .action(ActionType.GENERATE)
                    .description(ActivityEventDescription.VISI_GENERATE.description())
                    .build());
        }
    }

    /**
     * Stream body of the ungrounded turn: {@link #processChat} has already validated the request,
     * so this runs the optional graphic-intent classification and the clarifier, then hands off
     * to the asynchronous pipeline.
     *
     * <p>Any failure before the handoff is reported as an error event; the turn's recorded outcome
     * is then {@code failed}, or {@code cancelled} once a disconnect has stopped the work.
     */
    private void runChatPipeline(
            LlmCallInitiator initiator,
            VisiChatRequest chatRequest,
            ResolvedChatHistory history,
            RequestSession<VisiChatEvent> session) {
        // The UNGROUNDED label tags this timer's records and nanoTime is injected as its clock.
        // After the handoff the timer travels inside VisiChatTurn, and this method no longer
        // finishes it.
        VisiChatTimer timer = VisiChatTimer.start(initiator.username(), history, "UNGROUNDED", System::nanoTime);
        // Stays null unless a branch deliberately ends the turn; a null value is turned into
        // failed or cancelled in the finally block.
        VisiChatOutcome earlyExitOutcome = null;
        // Set only after processChatAsync returns, so an exception thrown by the handoff itself is
        // still finished here.
        boolean handedOff = false;
        try {
            // Resolved inside the try, so a settings failure becomes an error event on the open
            // stream rather than an exception to the caller.
            SystemAiSettingsResolvedDto aiSettings =
                    llmFeatureProviderResolver.resolve(LlmFeature.VISI_CHAT);

            // Graphic intent — only on an opt-in turn, so the default chat path is unchanged. The
            // service either ends the turn here (ask / request) or lets it carry on as a plain
            // question.
            if (chatRequest.isDetectGraphic()) {
                // The classifier gets the display question built from the raw prompt and
                // selection, not the marked prompt the clarifier receives below.
                earlyExitOutcome = graphicIntentExitOutcome(
                        VisiUtil.displayQuestion(chatRequest.getUserPrompt(), chatRequest.getSelectedText()),
                        chatRequest.getClarificationAnswers(),
                        chatRequest.isHasCurrentGraphic(),
                        aiSettings,
                        initiator,
                        session);
                // A non-null outcome means the stream is already completed, or the session is
                // cancelled, so nothing further may be emitted.
                if (earlyExitOutcome != null) {
                    return;
                }
            }

            // Emitted only after the graphic branch, so a graphic-request or ask turn never shows
            // this progress message.
            session.emit(VisiChatEvent.text("visi-chat-progress-event", "Reviewing your request..."));

            // Clarify before answer: when the user's question is ambiguous, ask a clarifying
            // question INSTEAD of generating an answer — the user's clarifying reply then comes
            // back with this turn, which is re-evaluated.
            List<ClarificationAnswer> clarificationAnswers = chatRequest.getClarificationAnswers();

            // Mark the user-highlighted text inside the prompt so the model anchors on that span.
            String markedPrompt = VisiUtil.withSelectedText(
                    chatRequest.getUserPrompt(), chatRequest.getSelectedText());

            timer.begin(VisiChatPhase.CLARIFY);
            // An ungrounded turn passes an empty source list, so the clarifier judges the marked
            // prompt and prior answers alone.
            ClarificationDecision decision = visiRagClarifierService.evaluate(
                    markedPrompt, clarificationAnswers, aiSettings, List.of(), initiator);
            timer.end(VisiChatPhase.CLARIFY);
            // A clarification call that began before a disconnect may resolve now; it must not be
            // emitted to a stream nobody is listening to.
            if (isCancelled(session)) {
                // earlyExitOutcome is still null here, so interruptedOutcome records the turn as
                // cancelled in the finally block.
                return;
            }
            if (decision.shouldAskTheUser()) {
                // Set before emitting: if emit or complete throws, the catch overwrites it with
                // failed or cancelled.
                earlyExitOutcome = VisiChatOutcome.CLARIFYING;
                session.emit(VisiChatEvent.data("visi-chat-clarification-event", decision.block()));
                session.complete(VisiChatEvent.complete());
                return;
            }

            // Clear: hand off the clarified turn for async synthesis, with the user's
            // clarifications folded into the prompt.
            String effectiveUserPrompt = VisiUtil.appendClarifications(markedPrompt, clarificationAnswers);
            String displayQuestion = VisiUtil.displayQuestion(chatRequest.getUserPrompt(), chatRequest.getSelectedText());
            // The selection argument is null because an ungrounded turn has no attached sources;
            // the grounded path passes selectionOf(sources) in the same position.
            visiAsyncService.processChatAsync(initiator, effectiveUserPrompt,
                    new VisiChatTurn(history, displayQuestion, clarificationAnswers, null, timer), session);
            handedOff = true;
        } catch (Exception e) {
            // Decided before logging and reporting, so a failure caused by a disconnect is
            // recorded as cancelled rather than failed.
            earlyExitOutcome = interruptedOutcome(session);
            log.error("Failed to process chat request: {}", e.getMessage(), e);
            // Only a failure judged unreachable is shown as AI_DISABLED; every other exception on
            // this path becomes INTERNAL, unlike the finer mapping in mapPipelineErrorCode.
            sendChatError(session, LlmGenerationException.isUnreachable(e)
                    ? VisiChatErrorCode.AI_DISABLED
                    : VisiChatErrorCode.INTERNAL);
        } finally {
            // Runs on every exit, including the plain returns inside the try, because a finally
            // block executes before the method returns.
            finishUnlessHandedOff(timer, handedOff, earlyExitOutcome, session);
        }
    }

    /**
     * Runs the graphic-intent classifier and emits the branch it picks, returning the terminal
     * outcome for a graphic request or an ask, {@code CANCELLED} after a disconnect, or
     * {@code null} when the turn should proceed as a normal question. Each terminal branch emits
     * its event and completes the stream. Called only on an opt-in turn.
     */
    private VisiChatOutcome graphicIntentExitOutcome(
            String prompt,
            List<ClarificationAnswer> answers,
            boolean hasCurrentGraphic,
            SystemAiSettingsResolvedDto aiSettings,
            LlmCallInitiator initiator,
            RequestSession<VisiChatEvent> session) {
        // A model call that uses the same settings and initiator as the rest of the turn, so its
        // usage is attributed to the same caller.
        GraphicIntentDecision decision = graphicIntentService.classify(
                prompt, answers, hasCurrentGraphic, aiSettings, initiator);
        // The classification call may resolve after a disconnect; neither terminal branch (both
        // emit and complete) may follow one.
        if (isCancelled(session)) {
            return VisiChatOutcome.CANCELLED;
        }
        // Any intent other than GRAPHIC or ASK reaches default and yields null, so the caller
        // carries on as a plain question.
        return switch (decision.intent()) {
            case GRAPHIC -> {
                // The payload is an empty map; the event name alone tells the client that a
                // graphic was requested.
                session.emit(VisiChatEvent.data("visi-chat-graphic-request-event", Map.of()));
                session.complete(VisiChatEvent.complete());
                yield VisiChatOutcome.GRAPHIC_REQUESTED;
            }
            // Reuses the clarifier's event name, so the client handles a graphic-intent question
            // like any other clarification.
            case ASK -> {
                session.emit(VisiChatEvent.data("visi-chat-clarification-event", decision.block()));
                session.complete(VisiChatEvent.complete());
                yield VisiChatOutcome.CLARIFYING;
            }
            default -> null;
        };
    }

    /**
     * Closes a turn that did not reach its async handoff: records its latency with the outcome its
     * branch already chose, or — when none was chosen — {@code failed} unless the turn was
     * cancelled. A handed-off turn is not finished here.
     */
    private static void finishUnlessHandedOff(
            VisiChatTimer timer,
            boolean handedOff,
            VisiChatOutcome earlyExitOutcome,
            RequestSession<VisiChatEvent> session) {
        // The timer was handed over inside VisiChatTurn, so it is left untouched here.
        if (handedOff) {
            return;
        }
        // For example, a clarifying exit passes CLARIFYING through unchanged; a null outcome gives
        // CANCELLED if the session was cancelled and FAILED otherwise.
        timer.finish(earlyExitOutcome != null ? earlyExitOutcome : interruptedOutcome(session));
    }

    /**
     * The terminal status a failure is reported with: {@code cancelled} when the session was
     * cancelled, otherwise {@code failed}.
     */
    private static VisiChatOutcome interruptedOutcome(RequestSession<VisiChatEvent> session) {
        // The flag is read at call time, so the same exception can be reported as failed or
        // cancelled depending on whether the disconnect has registered yet.
        return isCancelled(session) ? VisiChatOutcome.CANCELLED : VisiChatOutcome.FAILED;
    }

    /**
     * Processes a RAG-enhanced Visi chat request and returns results via Server-Sent Events.
     *
     * @param ragChatRequest The RAG chat request containing the user's prompt and document IDs
     * @param httpServletRequest The HTTP servlet request used to build the collection request context
     * @return SseEmitter that will receive the streaming response
     */
    public SseEmitter processRagChat(RagChatRequest ragChatRequest, HttpServletRequest httpServletRequest) {
        Context context = contextManagerService.getContext();
        // Only the username is needed before the validations, for the log line below; the
        // workspace is read once they start.
        String username = context.getUsername();

        try {
            // The prompt is shortened to 200 characters, ellipsis included, and only the number of
            // clarification answers is logged, never their text.
            log.info("RAG chat request: user='{}', userPrompt='{}', documentIds={}, collectionIds={}, clarificationAnswers={}",
                username,
                StringUtils.abbreviate(ragChatRequest.getUserPrompt(), 200),
                ragChatRequest.getDocumentIds() == null ? "null" : ragChatRequest.getDocumentIds(),
                ragChatRequest.getCollectionIds() == null ? "null" : ragChatRequest.getCollectionIds(),
                ragChatRequest.getClarificationAnswers() == null ? 0 : ragChatRequest.getClarificationAnswers().size());

            // Ensure Visi chat is offered before anything else; otherwise a RAG ask can't work at
            // all, so we short-circuit before any collections/doc resolution.
            validateGenAiExtractProvider();

            // Attaching documents or collections while collections are switched off is rejected.
            validateCollectionsAvailable(ragChatRequest);

            Integer workspaceId = context.getWorkspaceId();

            // Resolve the continued-thread context before the stream opens, so a missing or
            // mismatched thread is a clean error rather than a stream that opens and then dies.
            ResolvedChatHistory history = chatHistory.resolve(ragChatRequest, username, workspaceId);
            // Same order as processChat: a failed history lookup spends no rate-limit token, while
            // a blank prompt does.
            validateRateLimit(username);
            validatePrompt(ragChatRequest.getUserPrompt());

            // The request context is only needed when collections are attached.
            boolean usesCollections = ragChatRequest.getCollectionIds() != null && !ragChatRequest.getCollectionIds().isEmpty();
            // Built from the servlet request while it is still available on this thread; the
            // stream body only receives the finished context, which is null for document-only
            // turns.
            RequestContext requestContext = usesCollections ? requestContextService.buildRequestContext(httpServletRequest) : null;

            // Visi touched this entity — note it on the entity's activity log. Only the four
            // focus areas are recorded; ordinary workspace chat (UNLINKED) is not.
            if (ragChatRequest.getEntityType() != null) {
                recordChatActivity(username, workspaceId, ragChatRequest.getEntityType());
            }

            LlmCallInitiator initiator = LlmCallInitiator.user(workspaceId, username, ActivityRequestSource.caller());
            // RagTurnScope carries the initiator and history built here into the stream body as
            // one value.
            return chatStream(username, workspaceId, history)
                    .execute(session -> runRagChatPipeline(
                            ragChatRequest, requestContext, new RagTurnScope(initiator, history), session))
                    .open();

        } catch (SubscriptionCapacityExceededException | VisiException | GenAiDisabledException | VisiUnavailableException
                | VisiWriterRefusalException e) {
            // Capacity rejections, writer refusals and the upfront validations are expected —
            // rethrow them so their own status reaches the caller.
            throw e;
        } catch (Exception e) {
            // Reached only by exceptions outside the rethrown list, such as a failure while
            // building the request context; these produce an emitter instead of an error status.
            log.error("Failed to process RAG chat request: {}", e.getMessage(), e);
            // A fresh emitter, not bound to any slot, is completed with the error before it is
            // returned.
            SseEmitter errorEmitter = new SseEmitter();
            errorEmitter.completeWithError(e);
            return errorEmitter;
        }
    }

    /**
     * Stream body of the grounded turn: {@link #processRagChat} has already validated the request,
     * so this runs the optional graphic-intent classification, resolves the sources, clarifies and
     * retrieves, then hands synthesis off to {@link VisiAsyncService#processRagChatAsync}.
     *
     * <p>Any failure before the handoff is reported as an error event, exactly as in
     * {@link #runChatPipeline}.
     */
    private void runRagChatPipeline(
            RagChatRequest ragChatRequest,
            RequestContext requestContext,
            RagTurnScope turnScope,
            RequestSession<VisiChatEvent> session) {
        // User and workspace come from the initiator captured on the request thread, because this
        // body runs under the dispatcher.
        LlmCallInitiator initiator = turnScope.initiator();
        String username = initiator.username();
        Integer workspaceId = initiator.workspaceId();
        // The RAG label separates these timer records from those of the UNGROUNDED path.
        VisiChatTimer timer = VisiChatTimer.start(username, turnScope.history(), "RAG", System::nanoTime);
        VisiChatOutcome earlyExitOutcome = null;
        boolean handedOff = false;
        try {
            // Graphic intent — only on an opt-in turn, so the default RAG path is unchanged.
            // Mirrors the ungrounded branch: a graphic request or an ask ends the turn here.
            if (ragChatRequest.isDetectGraphic()) {
                // Settings are resolved here for the classifier and resolved again after source
                // resolution for the clarifier and retrieval.
                earlyExitOutcome = graphicIntentExitOutcome(
                        VisiUtil.displayQuestion(ragChatRequest.getUserPrompt(), ragChatRequest.getSelectedText()),
                        ragChatRequest.getClarificationAnswers(),
                        ragChatRequest.isHasCurrentGraphic(),
                        llmFeatureProviderResolver.resolve(LlmFeature.VISI_CHAT),
                        initiator,
                        session);
                if (earlyExitOutcome != null) {
                    return;
                }
            }

            // Show "Checking your documents..." message while collecting files
            if (ragChatRequest.getCollectionIds() != null && !ragChatRequest.getCollectionIds().isEmpty()) {
                // Shown only when collection ids were sent; a document-only turn goes straight to
                // resolution without it.
                session.emit(VisiChatEvent.text("visi-chat-progress-event", "Checking your documents are up to date..."));
            }

            // Resolve the selected documents and collections. A failed collection refresh ends
            // the turn as failed.
            timer.begin(VisiChatPhase.RESOLVE_SOURCES);
            ResolvedRetrievalSources sources = resolveRetrievalSources(ragChatRequest, requestContext, session, workspaceId);
            // Ended before the null check, so a failed refresh still records how long resolution
            // took.
            timer.end(VisiChatPhase.RESOLVE_SOURCES);
            if (sources == null) {
                // Refresh failed; resolveRetrievalSources already logged why.
                earlyExitOutcome = VisiChatOutcome.FAILED;
                return;
            }
            // A disconnect during resolution must not advance to the clarifier's model call.
            if (isCancelled(session)) {
                // The outcome is still null, so the finally block records this turn as cancelled.
                return;
            }
            // allIds holds both document and collection ids; it is what retrieval searches and
            // what tells describeAttachedSources whether anything was attached.
            List<String> documentIds = sources.allIds();
            log.info("RAG pipeline resolved {} documentIds for user '{}'", documentIds.size(), username);

            SystemAiSettingsResolvedDto aiSettings = llmFeatureProviderResolver.resolve(LlmFeature.VISI_CHAT);

            // Clarify before answer: evaluate the user's question against the attached sources
            // and, when it is ambiguous, ask a clarifying question INSTEAD of retrieving and
            // generating. The user's clarifying reply then comes back with this turn, which is
            // re-evaluated.
            session.emit(VisiChatEvent.text("visi-chat-progress-event", "Reviewing your request..."));
            List<ClarificationAnswer> clarificationAnswers = ragChatRequest.getClarificationAnswers();

            // Mark the user-highlighted text inside the prompt so the model anchors on that span.
            // The retrieval query below uses the display question plus clarifications instead.
            String markedPrompt = VisiUtil.withSelectedText(
                    ragChatRequest.getUserPrompt(), ragChatRequest.getSelectedText());
            String displayQuestion = VisiUtil.displayQuestion(
                    ragChatRequest.getUserPrompt(), ragChatRequest.getSelectedText());

            timer.begin(VisiChatPhase.CLARIFY);
            // Unlike the ungrounded path, the clarifier is told which sources are attached, as at
            // most MAX_DESCRIBED_SOURCES sorted labels.
            ClarificationDecision decision = visiRagClarifierService.evaluate(
                    markedPrompt, clarificationAnswers, aiSettings, describeAttachedSources(sources), initiator);
            timer.end(VisiChatPhase.CLARIFY);
            // A clarification call that began before a disconnect may resolve now; it must not be
            // emitted to a stream nobody is listening to.
            if (isCancelled(session)) {
                return;
            }
            if (decision.shouldAskTheUser()) {
                // Set before emitting, as in runChatPipeline, so a failed emit is overwritten by
                // the catch.
                earlyExitOutcome = VisiChatOutcome.CLARIFYING;
                session.emit(VisiChatEvent.data("visi-chat-clarification-event", decision.block()));
                session.complete(VisiChatEvent.complete());
                return;
            }

            // Clear: warn about unsearchable documents, retrieve context and hand synthesis off
            // (clarification answers are folded into both the query and the synthesis prompt).
            notifyUnsearchableDocuments(ragChatRequest, workspaceId, sources, session);
            // A disconnect during the notice must not start the retrieval below.
            if (isCancelled(session)) {
                return;
            }
            String effectiveUserPrompt = VisiUtil.appendClarifications(markedPrompt, clarificationAnswers);
            // For example, with a selection and one answer, synthesis gets the marked prompt plus
            // that answer, while retrieval gets the display question plus the same answer.
            String retrievalQuery = VisiUtil.appendClarifications(displayQuestion, clarificationAnswers);
            // Prior turns of the resolved thread are flattened to text for retrieval; this method
            // does not add them to the synthesis prompt.
            String conversationHistory = chatHistory.historyAsText(turnScope.history());
            // Retrieval's own progress messages are forwarded under the same event name as the
            // messages emitted above.
            Consumer<String> progress = msg -> session.emit(VisiChatEvent.text("visi-chat-progress-event", msg));
            // Document hashes are passed only when the sources are mixed.
            List<String> referencedDocumentHashes =
                    sources.hasMixedSources() ? sources.documentHashes() : List.of();
            timer.begin(VisiChatPhase.RETRIEVE);
            RagRetrievalResult retrievalResult;
            // The inner finally ends RETRIEVE even when retrieval throws, so the phase time is
            // recorded before the outer catch runs.
            try {
                // The cancellation supplier reads the session's flag each time it is called, so
                // retrieval can observe a disconnect while it is still running.
                retrievalResult = visiRagAgenticPipelineService.retrieveContext(
                        retrievalQuery, conversationHistory, documentIds, referencedDocumentHashes,
                        workspaceId, aiSettings, progress, () -> isCancelled(session), initiator);
            } finally {
                timer.end(VisiChatPhase.RETRIEVE);
            }

            // Recorded before the cancellation check, so a cancelled turn still reports its
            // retrieval statistics.
            timer.recordRetrieval(retrievalResult);

            // After a disconnect mid-retrieval, stop here (recorded as `cancelled` in
            // finishUnlessHandedOff) rather than emitting to a stream nobody is listening to.
            if (isCancelled(session)) {
                return;
            }

            // Retrieval is degraded (some source searches failed) but not dead — tell the user the
            // sources may not have been fully searched.
            if (retrievalResult.isPartial()) {
                // The notice carries both counts, for example 1 failed search out of 4 in total,
                // and the turn continues with whatever chunks were found.
                session.emit(VisiChatEvent.data("visi-chat-notice-event",
                        RetrievalNotice.partialRetrieval(retrievalResult.failedSearches(), retrievalResult.totalSearches())));
            }

            List<RagDocumentChunk> documentChunks = retrievalResult.chunks();
            if (documentChunks.isEmpty()) {
                // Answered without a model call. The fixed message is streamed as the answer and
                // stored as the exchange, so the two literals must stay identical. handedOff stays
                // false, so the finally block finishes the timer with NO_SOURCES.
                earlyExitOutcome = VisiChatOutcome.NO_SOURCES;
                session.emit(VisiChatEvent.text("visi-chat-chunk-event", "We found no relevant information in the attached sources."));
                // Persist the answered turn with the same message and no citations.
                chatHistory.finishTurn(session, turnScope.history(), new CompletedWriterExchange(
                        displayQuestion, "We found no relevant information in the attached sources.",
                        clarificationAnswers, WriterStoredCitations.NONE,
                        VisiWriterSources.searchScope(sources.sourcesByHash()),
                        selectionOf(sources), null), aiSettings, initiator);
                return;
            }

            // Chunks found — embed them as sources in the prompt and hand synthesis off to the
            // async phase.
            List<String> documentTexts = VisiUtil.extractDocumentTexts(documentChunks);
            String userPromptsWithSources = VisiUtil.getUserPromptWithSources(
                    effectiveUserPrompt, VisiUtil.getSourcesAsXml(documentTexts));

            // The chunks, the mixed-source flag and the hash-to-source map travel beside the
            // prompt text, the same map used for the clarifier labels and the no-sources record.
            visiAsyncService.processRagChatAsync(
                    initiator, userPromptsWithSources,
                    new VisiChatTurn(turnScope.history(), displayQuestion, clarificationAnswers, selectionOf(sources), timer),
                    new RagSynthesisContext(
                            documentChunks,
                            sources.hasMixedSources(),
                            sources.sourcesByHash()),
                    session);
            handedOff = true;

        } catch (Exception e) {
            // As on the ungrounded path, the outcome is fixed before the error is reported, so a
            // disconnect-caused failure counts as cancelled.
            earlyExitOutcome = interruptedOutcome(session);
            log.error("Failed to process RAG chat request: {}", e.getMessage(), e);
            // The code comes from mapPipelineErrorCode, which separates upstream retrieval
            // failures from internal ones.
            sendChatError(session, mapPipelineErrorCode(e));
        } finally {
            finishUnlessHandedOff(timer, handedOff, earlyExitOutcome, session);
        }
    }

    /** The attached documents and collection documents selected for a RAG turn. */
    private static WriterSourceSelection selectionOf(ResolvedRetrievalSources sources) {
        // Built from the resolved sources rather than the request ids, with attached documents and
        // collection documents kept as separate lists.
        return VisiWriterSources.selection(sources.attachedDocuments(), sources.collectionSources().documents());
    }

    /** Whether the session's stream has been cancelled. */
    private static boolean isCancelled(RequestSession<VisiChatEvent> session) {
        // Every cancellation check in this class goes through here, so all of them read the same
        // session flag.
        return session.cancellation().isCancelled();
    }

    /**
     * Emits a notice naming any document the turn's sources reference but cannot search.
     * Best-effort: a failure is logged and never fails the turn, and when there are no such
     * documents no notice is emitted.
     */
    private void notifyUnsearchableDocuments(
            RagChatRequest ragChatRequest,
            Integer workspaceId,
            ResolvedRetrievalSources sources,
            RequestSession<VisiChatEvent> session) {
        try {
            // The lookup uses the request's entity type and id plus the resolved collection
            // sources; the attached document ids are not passed.
            List<String> names = unsearchableDocumentsService.findUnsearchableDocumentNames(
                    ragChatRequest.getEntityType(),
                    ragChatRequest.getEntityId(),
                    workspaceId,
                    sources.collectionSources());
            // An empty list emits nothing, so turns without unsearchable documents see no notice
            // at all.
            if (!names.isEmpty()) {
                session.emit(VisiChatEvent.data("visi-chat-notice-event", UnsearchableDocumentsNotice.of(names)));
            }
        } catch (Exception e) {
            // A notice that cannot be computed must never take the answer down with it.
            log.warn("Could not report unsearchable documents: {}", e.getMessage(), e);
        }
    }

    /**
     * Labeled names of the sources a RAG turn attaches, for the clarifier. Empty when no source
     * ids were resolved. Deterministic: sorted and bounded to {@link #MAX_DESCRIBED_SOURCES}. When
     * sources are attached but none can be named, a generic label is used instead.
     */
    private static List<String> describeAttachedSources(ResolvedRetrievalSources sources) {
        // Checked on allIds rather than on sourcesByHash, so ids without any named source still
        // produce the generic label below.
        if (sources.allIds().isEmpty()) {
            return List.of();
        }
        // A TreeSet removes duplicate labels and sorts the rest, so every Collection: label sorts
        // before any Document: label.
        Set<String> names = new TreeSet<>();
        for (CitationSource source : sources.sourcesByHash().values()) {
            names.add(source.kind() == CitationSource.SourceKind.COLLECTION
                    ? "Collection: " + source.collectionName()
                    : "Document: " + source.documentName());
        }
        // Empty only when ids were resolved but sourcesByHash holds no values.
        if (names.isEmpty()) {
            return List.of(UNNAMED_ATTACHED_SOURCE);
        }
        // For example, 14 distinct labels give the first 10 in sort order; the same sources always
        // produce the same list.
        return names.stream().limit(MAX_DESCRIBED_SOURCES).toList();
    }

    /** Emits an error event and completes the stream; a failure to do so is only logged. */
    private void sendChatError(RequestSession<VisiChatEvent> session, VisiChatErrorCode code) {
        try {
            // The payload is derived from the error code alone; the exception itself is only
            // logged by the caller.
            session.emit(VisiChatEvent.data("visi-chat-error-event", VisiChatErrorPayload.from(code)));
            session.complete(VisiChatEvent.complete());
        } catch (Exception ex) {
            // Swallowed, so a failed report never replaces the original failure the caller has
            // already logged.
            log.error("Failed to send error through emitter", ex);
        }
    }

    /**
     * Maps a pipeline failure to the error code shown to the user. A retrieval exception is
     * judged by its cause; RAG upstream 401/403 is an auth failure, other upstream statuses and
     * I/O errors mean the upstream is unavailable.
     */
    private static VisiChatErrorCode mapPipelineErrorCode(Exception exception) {
        // Only the outer exception is tested here; a not-configured exception nested as a cause
        // falls through to the checks below.
        if (exception instanceof LlmFeatureNotConfiguredException) {
            return VisiChatErrorCode.AI_DISABLED;
        }
        // Only a RagRetrievalException with a cause is unwrapped, and only by one level; every
        // other exception is judged as thrown.
        Throwable cause = exception instanceof RagRetrievalException && exception.getCause() != null
                ? exception.getCause()
                : exception;
        if (cause instanceof RagApiResponseException rag) {
            int status = rag.getStatusCode();
            // For example, 500 or 503 maps to RAG_UPSTREAM_UNAVAILABLE, while 401 or 403 maps to
            // RAG_UPSTREAM_AUTH.
            if (status != 401 && status != 403) {
                return VisiChatErrorCode.RAG_UPSTREAM_UNAVAILABLE;
            }
            return VisiChatErrorCode.RAG_UPSTREAM_AUTH;
        }
        // Subclasses of IOException, such as socket timeouts, also count as the upstream being
        // unavailable.
        if (cause instanceof IOException) {
            return VisiChatErrorCode.RAG_UPSTREAM_UNAVAILABLE;
        }
        return VisiChatErrorCode.INTERNAL;
    }

    /** Resolves the turn's retrieval sources, or returns {@code null} when a collection refresh failed. */
    private ResolvedRetrievalSources resolveRetrievalSources(
            RagChatRequest req,
            RequestContext context,
            RequestSession<VisiChatEvent> session,
            Integer workspaceId) {
        try {
            // Any exception other than CollectionRefreshFailedException propagates to the stream
            // body's catch and becomes an error event.
            return retrievalSourceResolver.resolve(
                    req.getDocumentIds(), req.getCollectionIds(), context, workspaceId, session);
        } catch (CollectionRefreshFailedException e) {
            log.warn("Collection refresh failed for user: {}", e.getFailedFiles());
            // runRagChatPipeline turns this null into a FAILED outcome without sending an error
            // event.
            return null;
        }
    }

    private void validateGenAiExtractProvider() {
        // Checked first on both entry points; processRagChat rethrows this exception type
        // unchanged.
        if (!llmFeatureGate.isVisiChatOffered()) {
            throw new VisiUnavailableException();
        }
    }

    private void validateCollectionsAvailable(RagChatRequest ragChatRequest) {
        // Either kind of source counts, so a request with only documents is also rejected while
        // collections are off.
        boolean usesRetrieval = isNotEmpty(ragChatRequest.getCollectionIds())
                || isNotEmpty(ragChatRequest.getDocumentIds());
        // A request with no documents and no collections passes whatever the collections setting
        // is.
        if (usesRetrieval && !collectionsSettingsService.isCollectionsOn()) {
            throw new VisiCollectionsUnavailableException();
        }
    }

    private static boolean isNotEmpty(List<?> values) {
        return values != null && !values.isEmpty();
    }

    private void validateRateLimit(String username) {
        Bucket bucket = visiChatBucketService.resolveBucket(username);
        // One token per turn, from a bucket looked up by username only.
        if (!bucket.tryConsume(1L)) {
            log.warn("Rate limit exceeded for user: {}", username);
            // Carries the 429 status; processRagChat rethrows VisiException, so that status is
            // kept on the grounded path as well.
            throw new VisiException("Rate limit exceeded.", HttpStatus.TOO_MANY_REQUESTS);
        }
    }

    private void validatePrompt(String prompt) {
        // Only the prompt is checked; selected text or clarification answers cannot stand in for a
        // blank prompt.
        if (StringUtils.isBlank(prompt)) {
            log.warn("Invalid prompt received: prompt is null, empty, or contains only whitespace");
            throw new VisiException("Please type a question for Visi to answer.");
        }
    }

    /**
     * Groups the two per-turn values built on the request thread that the grounded stream body
     * needs.
     */
    private record RagTurnScope(LlmCallInitiator initiator, ResolvedChatHistory history) {}
}
