/*
 * Runs a page assistant's AI turns off the request thread and streams their outcome to the reader
 * as server-sent events. A caller first calls prepareAnswer or prepareSummary, which arms a
 * per-turn Deadline on the caller's thread, then passes the returned Runnable to
 * runOnVisiExecutor. An answer turn builds a chat request from the page prompt, history and tools,
 * then streams or blocks for the reply. On pages with a write tool it checks claimed changes
 * against the tools' recorded effects and re-asks once when they disagree. It then sends citations
 * and page-change events and stores the turn. The shared Deadline's settle call lets exactly one
 * outcome per turn reach the reader: an answer, an error or the timeout.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.LlmTokenLimitResolver;
import com.calvitra.visi.dto.VisiChatErrorPayload;
import com.calvitra.visi.everywhere.advisor.ToolRoundAdvisor;
import com.calvitra.visi.everywhere.dto.VisiCitationRegistry;
import com.calvitra.visi.everywhere.dto.VisiEverywhereSummary;
import com.calvitra.visi.everywhere.dto.VisiEverywhereSummaryCard;
import com.calvitra.visi.everywhere.dto.VisiPageContext;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;
import com.calvitra.visi.everywhere.dto.VisiPageEffects;
import com.calvitra.visi.everywhere.dto.VisiToolScope;
import com.calvitra.visi.exception.VisiChatErrorCode;
import com.calvitra.visi.service.CitationStreamingHandler;
import com.calvitra.visi.service.VisiLlmResponseHelper;
import com.calvitra.visi.service.VisiLlmUsage;
import com.calvitra.visi.sse.VisiChatEvent;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.bedrock.converse.api.BedrockCacheStrategy;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import reactor.core.Disposable;

import tools.jackson.core.JacksonException;

/**
 * Fields hold only injected dependencies and configuration. All per-turn state travels in the turn
 * request, its tool scope, the Deadline and the lambdas built for each attempt, so one instance
 * serves concurrent turns.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiEverywhereAsyncService {

    /**
     * Client-facing event names. SUMMARY_EVENT is used for both freshly made and cached cards, so
     * the page cannot tell them apart.
     */
    public static final String SUMMARY_EVENT = "visi-everywhere-summary-event";
    /**
     * Sent with empty data whenever streamed text is withdrawn, both at a tool round and before a
     * re-ask.
     */
    public static final String RETRACT_EVENT = "visi-everywhere-retract-event";
    /**
     * Carries a map whose "changes" entry lists one subject/outcome/resultId map per change the
     * tools recorded.
     */
    public static final String PAGE_CHANGED_EVENT = "visi-everywhere-page-changed-event";

    /**
     * The same temperature is used for summary and chat requests alike.
     */
    private static final double TEMPERATURE = 0.3;

    /**
     * QUOTES_KEY goes into the citations payload. The other keys name the fields of each change
     * map in the page-changed event.
     */
    private static final String QUOTES_KEY = "quotes";
    private static final String CHANGES_KEY = "changes";
    private static final String SUBJECT_KEY = "subject";
    private static final String OUTCOME_KEY = "outcome";
    private static final String RESULT_ID_KEY = "resultId";

    // Appended to the user turn when the answer is asked for again.
    private static final String CALL_THE_TOOL_INSTEAD = "\n\n"
        + "The panel checked your last answer against what the tools actually did this turn, "
        + "and the tools do not support it. Answer again from the tool results alone, and "
        + "report only what a tool has already returned. Do not call a tool that changes "
        + "anything unless the user asked for that change in this turn. To say what is or is "
        + "not tracked, read it this turn rather than recalling it from earlier in the "
        + "conversation - it may have changed since. Describe nothing you have not just done "
        + "or just read.";

    /**
     * Appended to the summary prompt on the single re-ask that follows a reply Jackson could not
     * parse.
     */
    private static final String RETURN_VALID_JSON = "\n\n"
        + "Your last reply was not valid JSON and could not be read. Send the same card again "
        + "as a single JSON object that parses: escape every quotation mark inside a string "
        + "value as \\\", and put nothing outside the object.";

    /**
     * Constructor-injected through the Lombok-generated constructor, which covers every final
     * field.
     */
    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
    private final LlmTokenLimitResolver llmTokenLimitResolver;
    private final VisiEverywhereConversationStore conversationStore;
    private final VisiEverywhereToolRegistry toolRegistry;
    private final VisiEverywherePromptBuilder promptBuilder;
    private final VisiTurnDeadlines deadlines;

    /**
     * Fallback passed to llmTokenLimitResolver together with the provider and model. The resolver
     * decides the value each request actually uses.
     */
    @Value("${vt.llm.visi-chat.max-tokens:4000}")
    private int maxTokens;

    /**
     * The field initialisers give the same defaults as the property placeholders when the class is
     * built without property injection.
     */
    @Value("${vt.llm.visi-everywhere.bedrock-cache-strategy:NONE}")
    private BedrockCacheStrategy bedrockCacheStrategy = BedrockCacheStrategy.NONE;

    /**
     * Summary and chat turns each get their own timeout in seconds, which is handed to
     * deadlines.arm.
     */
    @Value("${vt.llm.visi-everywhere.summary-timeout-seconds:90}")
    private long summaryTimeoutSeconds = 90;

    @Value("${vt.llm.visi-everywhere.chat-timeout-seconds:300}")
    private long chatTimeoutSeconds = 300;

    /**
     * Runs after injection, so a configured value of zero or less stops the bean from starting
     * instead of being used as a deadline.
     */
    @PostConstruct
    void requirePositiveTimeouts() {
        requireAtLeastOneSecond("vt.llm.visi-everywhere.summary-timeout-seconds", summaryTimeoutSeconds);
        requireAtLeastOneSecond("vt.llm.visi-everywhere.chat-timeout-seconds", chatTimeoutSeconds);
    }

    /**
     * For example, a value of 0 throws "…summary-timeout-seconds must be at least 1, was 0".
     */
    private static void requireAtLeastOneSecond(String property, long seconds) {
        if (seconds < 1) {
            throw new IllegalStateException(property + " must be at least 1, was " + seconds);
        }
    }

    /**
     * Runs the work on the visiTaskExecutor pool only when called through the Spring proxy; a call
     * from inside this class would run on the caller's thread. Exceptions are logged and swallowed
     * here. Both prepared Runnables already catch their own failures and report them to the
     * reader.
     */
    @Async("visiTaskExecutor")
    public void runOnVisiExecutor(Runnable work) {
        try {
            work.run();
        } catch (Exception e) {
            log.error("Visi Everywhere stream work failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Arms the turn's deadline on the calling thread, then returns the answering turn to run on
     * {@link #runOnVisiExecutor}.
     */
    public Runnable prepareAnswer(VisiEverywhereTurnRequest turnRequest, RequestSession<VisiChatEvent> session) {
        // The returned Runnable captures this Deadline, so the turn's work and its timeout share
        // one settle/abandon state.
        VisiTurnDeadlines.Deadline deadline = deadlines.arm(
            session, chatTimeoutSeconds, VisiChatErrorCode.CHAT_TIMEOUT,
            "chat turn", turnRequest.definition().pageId());
        return () -> streamAnswer(turnRequest, session, deadline);
    }

    private void streamAnswer(VisiEverywhereTurnRequest turnRequest, RequestSession<VisiChatEvent> session,
            VisiTurnDeadlines.Deadline deadline) {
        // If the reader left, or the deadline passed while the work waited for a thread, no model
        // call is made at all.
        if (!stillWanted(session, deadline)) {
            return;
        }
        try {
            deadline.emit(VisiChatEvent.text("visi-chat-progress-event", "Composing answer..."));

            // One fence for the whole turn, re-ask included.
            VisiDataFence fence = VisiDataFence.newFence();
            // History, or the opening summary standing in for it. Whether this is empty decides
            // both the system prompt's stateInUserTurn flag and how the user turn is worded below.
            List<Message> context = contextMessages(turnRequest);

            // Builds a fresh request for each attempt.
            Function<String, ChatClient.ChatClientRequestSpec> requestFor = turn ->
                buildRequest(turnRequest, true, !context.isEmpty(),
                    VisiEverywhereCallSite.CHAT, fence)
                    .messages(context)
                    .user(turn);
            // A first turn sends the bare prompt. A later turn wraps it with the page context and
            // the same fence, which matches the system prompt built with stateInUserTurn true.
            String userTurn = context.isEmpty()
                ? turnRequest.userPrompt()
                : promptBuilder.continuingTurn(
                    turnRequest.userPrompt(), turnRequest.pageContext(), fence);

            // The re-ask supplier reuses the same context and fence and appends
            // CALL_THE_TOOL_INSTEAD. The new AtomicBoolean is shared by the first attempt and its
            // re-ask, which caps the turn at one re-ask.
            if (turnRequest.aiSettings().isStreaming()) {
                stream(requestFor.apply(userTurn), turnRequest, session, deadline,
                    () -> requestFor.apply(userTurn + CALL_THE_TOOL_INSTEAD), new AtomicBoolean());
            } else {
                // The blocking path gets no re-ask supplier. An unfounded claim there is only
                // corrected later by reconciliation.
                block(requestFor.apply(userTurn), turnRequest, session, deadline);
            }
        } catch (Exception e) {
            log.error("Visi Everywhere turn failed for page '{}': {}",
                turnRequest.definition().pageId(), e.getMessage(), e);
            // settle succeeds only for the first outcome. If the timeout or an answer already
            // decided the turn, this failure is only logged.
            if (deadline.settle()) {
                failTurn(turnRequest, session, VisiChatErrorCode.LLM_STREAM_ERROR);
            }
        }
    }

    /** As {@link #prepareAnswer}, but for the opening summary card of a page. */
    public Runnable prepareSummary(VisiEverywhereTurnRequest turnRequest, RequestSession<VisiChatEvent> session,
            Consumer<VisiEverywhereSummaryCard> onDelivered) {
        // Same arrangement as prepareAnswer, but with the summary timeout and SUMMARY_TIMEOUT as
        // the code the deadline reports.
        VisiTurnDeadlines.Deadline deadline = deadlines.arm(
            session, summaryTimeoutSeconds, VisiChatErrorCode.SUMMARY_TIMEOUT,
            "summary", turnRequest.definition().pageId());
        return () -> deliverSummary(turnRequest, session, deadline, onDelivered);
    }

    private void deliverSummary(VisiEverywhereTurnRequest turnRequest, RequestSession<VisiChatEvent> session,
            VisiTurnDeadlines.Deadline deadline, Consumer<VisiEverywhereSummaryCard> onDelivered) {
        if (!stillWanted(session, deadline)) {
            return;
        }
        try {
            // summaryFor makes one or two blocking calls. The card is stamped with the moment it
            // was made, not when it is sent.
            VisiEverywhereSummaryCard card = VisiEverywhereSummaryCard.of(
                summaryFor(turnRequest, session, deadline), Instant.now());
            // Only a card actually delivered within the deadline is passed on to be kept.
            if (deadline.settle() && session.emit(VisiChatEvent.data(SUMMARY_EVENT, card))) {
                // Reached only when this call won settle and the emit succeeded, so a card that
                // timed out or was never sent is never kept.
                remember(onDelivered, card, turnRequest);
                session.complete(VisiChatEvent.complete());
            }
        } catch (Exception e) {
            log.error("Visi Everywhere summary failed for page '{}': {}",
                turnRequest.definition().pageId(), e.getMessage(), e);
            // If the deadline already settled, for example by timing out, its outcome has been
            // reported and this failure is only logged.
            if (deadline.settle()) {
                emitError(session);
            }
        }
    }

    // False once the reader has gone away or the deadline has already ended the turn.
    private static boolean stillWanted(
            RequestSession<VisiChatEvent> session, VisiTurnDeadlines.Deadline deadline) {
        // An inactive session abandons the deadline before returning false. An active one still
        // returns false once the deadline has expired.
        if (!session.isActive()) {
            deadline.abandon();
            return false;
        }
        return !deadline.expired();
    }

    // Best-effort: failing to keep the card does not fail the delivered summary.
    private static void remember(Consumer<VisiEverywhereSummaryCard> onDelivered,
                                 VisiEverywhereSummaryCard card, VisiEverywhereTurnRequest turnRequest) {
        // Catches RuntimeException only. By now the card has already been emitted, so a failure
        // here leaves the reader's result unchanged.
        try {
            onDelivered.accept(card);
        } catch (RuntimeException e) {
            log.warn("Visi Everywhere could not keep the summary for page '{}': {}",
                turnRequest.definition().pageId(), e.getMessage(), e);
        }
    }

    /**
     * Sends an already made summary card, as the same event a freshly made one uses.
     */
    public void deliverCachedSummary(VisiEverywhereSummaryCard card, RequestSession<VisiChatEvent> session) {
        // No deadline and no model call are involved. The stream is completed only when the emit
        // reports success.
        if (session.emit(VisiChatEvent.data(SUMMARY_EVENT, card))) {
            session.complete(VisiChatEvent.complete());
        }
    }

    private List<Message> contextMessages(VisiEverywhereTurnRequest turnRequest) {
        // Any stored history wins over the opening summary, even a single earlier turn.
        List<Message> history = conversationStore.historyMessages(turnRequest.conversationId());
        if (!history.isEmpty()) {
            return history;
        }
        // With no history yet, the opening summary stands in as the context.
        if (!StringUtils.isBlank(turnRequest.openingSummary())) {
            // The summary is wrapped as an assistant message so the model reads it as its own
            // earlier reply.
            return List.of(new AssistantMessage(turnRequest.openingSummary()));
        }
        // Returns the empty history, which callers treat as a first turn with no context.
        return history;
    }

    // One re-ask when the summary does not parse.
    private VisiEverywhereSummary summaryFor(VisiEverywhereTurnRequest turnRequest,
                                             RequestSession<VisiChatEvent> session,
                                             VisiTurnDeadlines.Deadline deadline) {
        try {
            // Only a JacksonException leads to the re-ask. Any other failure, and any parse
            // failure on the re-ask itself, propagates to deliverSummary's catch.
            return askForSummary(turnRequest, turnRequest.userPrompt());
        } catch (JacksonException e) {
            // No re-ask for a reader who has gone away or a turn past its deadline.
            if (!stillWanted(session, deadline)) {
                throw e;
            }
            log.warn("Visi Everywhere is re-asking page '{}': the summary did not parse: {}",
                turnRequest.definition().pageId(), e.getMessage());
            // The second attempt builds a fresh request, with a new fence, from the prompt plus
            // RETURN_VALID_JSON.
            return askForSummary(turnRequest, turnRequest.userPrompt() + RETURN_VALID_JSON);
        }
    }

    private VisiEverywhereSummary askForSummary(VisiEverywhereTurnRequest turnRequest, String userTurn) {
        // Summary requests never ask for citations, never put state in the user turn, and pass
        // false as resolve's third argument. A reply that does not parse surfaces from entity.
        VisiEverywhereSummary summary = buildRequest(turnRequest, false, false,
                VisiEverywhereCallSite.SUMMARY, VisiDataFence.newFence())
            .user(userTurn)
            .call()
            .entity(VisiEverywhereSummary.class);
        // A null entity becomes an empty summary, so VisiEverywhereSummaryCard.of always receives
        // a value.
        return summary == null ? VisiEverywhereSummary.empty() : summary;
    }

    private ChatClient.ChatClientRequestSpec buildRequest(VisiEverywhereTurnRequest turnRequest,
                                                          boolean citations,
                                                          boolean stateInUserTurn,
                                                          VisiEverywhereCallSite callSite,
                                                          VisiDataFence fence) {
        // The third argument is false only for the SUMMARY call site. Chat requests pass true.
        ToolCallback[] tools = toolRegistry.resolve(
            turnRequest.definition(), fence, callSite != VisiEverywhereCallSite.SUMMARY);
        log.debug("Visi Everywhere call site {} for page '{}'",
            callSite.getPublicName(), turnRequest.definition().pageId());
        // Each request carries attribution for its call site. Citations are requested in the
        // system prompt only when the caller wants them and the page supports them. The options
        // combine the fixed temperature, the resolved max tokens and the configured Bedrock cache
        // strategy.
        var request = llmResponseHelper.buildAttributedChatClient(
                turnRequest.aiSettings(), usageOf(callSite, turnRequest.initiator()))
            .prompt()
            .system(promptBuilder.buildSystemPrompt(
                turnRequest.definition(), turnRequest.pageContext(), fence,
                citations && turnRequest.definition().supportsCitations(),
                stateInUserTurn))
            .options(configuredLlmProviderResolver.chatOptionsFor(
                turnRequest.aiSettings(), TEMPERATURE, resolveMaxTokens(turnRequest), bedrockCacheStrategy));
        // With no tools resolved, neither callbacks nor a tool context are attached to the
        // request.
        if (tools.length > 0) {
            request = request.toolCallbacks(tools)
                // One tool scope for the whole tool loop.
                .toolContext(turnRequest.toolScope().asToolContext());
        }
        return request;
    }

    private static LlmCallAttribution usageOf(
            VisiEverywhereCallSite callSite, LlmCallInitiator initiator) {
        // SUMMARY is attributed as the opening summary; CHAT and any other call site are
        // attributed as ordinary Visi Everywhere usage.
        return callSite == VisiEverywhereCallSite.SUMMARY
            ? VisiLlmUsage.everywhereOpeningSummary(initiator)
            : VisiLlmUsage.everywhere(initiator);
    }

    /**
     * {@code askAgain} asks once more when the answer claims what the turn's tools do not
     * support; the re-ask itself passes {@code null}. Before asking again, the stream retracts
     * what it narrated and announces the lookup.
     */
    private void stream(ChatClient.ChatClientRequestSpec request,
                        VisiEverywhereTurnRequest turnRequest,
                        RequestSession<VisiChatEvent> session,
                        VisiTurnDeadlines.Deadline deadline,
                        Supplier<ChatClient.ChatClientRequestSpec> askAgain,
                        AtomicBoolean alreadyAsked) {
        // The handler's re-ask callback needs the handler itself, which exists only after the
        // constructor returns. The callback reads the reference lazily, and
        // askAgainWithoutTheClaim returns false if it is still unset.
        var handlerRef = new AtomicReference<CitationStreamingHandler>();
        CitationStreamingHandler handler = citationHandler(turnRequest, session, deadline,
                () -> askAgainWithoutTheClaim(
                    turnRequest, session, deadline, askAgain, alreadyAsked, handlerRef.get()));
        handlerRef.set(handler);
        // A fresh advisor for each attempt.
        ToolRoundAdvisor toolRounds = new ToolRoundAdvisor(
            () -> retractNarration(deadline, handler));
        // Each attempt subscribes independently, with its own handler and advisor. Chunks, errors
        // and completion are all routed into that attempt's handler.
        Disposable subscription = request.advisors(toolRounds).stream()
            .chatResponse()
            // Cancelling the subscription abandons the deadline.
            .doOnCancel(deadline::abandon)
            .subscribe(
                response -> {
                    // Responses with no result or no text are skipped, so the handler only ever
                    // sees non-null chunks.
                    String chunk = response.getResult() != null
                        ? response.getResult().getOutput().getText() : null;
                    if (chunk != null) {
                        handler.handleChunk(chunk);
                    }
                },
                error -> {
                    // This error path and the handler's own error callback both pass through
                    // settle, so at most one failure reaches the reader.
                    log.error("Visi Everywhere stream failed for page '{}'",
                        turnRequest.definition().pageId(), error);
                    if (deadline.settle()) {
                        failTurn(turnRequest, session, VisiChatErrorCode.LLM_STREAM_ERROR);
                    }
                },
                handler::handleComplete
            );
        // Each attempt registers its own subscription with the session, including a re-ask started
        // from inside the first attempt's completion.
        session.registerUpstream(subscription);
    }

    // Re-asks at most once, retracting what the reader has already seen first. False when no
    // re-ask was made, so the answer in hand stands.
    private boolean askAgainWithoutTheClaim(VisiEverywhereTurnRequest turnRequest,
                                            RequestSession<VisiChatEvent> session,
                                            VisiTurnDeadlines.Deadline deadline,
                                            Supplier<ChatClient.ChatClientRequestSpec> askAgain,
                                            AtomicBoolean alreadyAsked,
                                            CitationStreamingHandler handler) {
        // The guards work as follows. askAgain is null on the re-ask itself, handler is null if
        // the callback runs before handlerRef is set, and compareAndSet lets only the first caller
        // through. For example, an unfounded first answer flips the flag and re-asks. An unfounded
        // re-ask then returns false, so its answer goes on to settle and reconciliation.
        if (askAgain == null || handler == null || !alreadyAsked.compareAndSet(false, true)) {
            return false;
        }
        try {
            log.warn("Visi Everywhere is re-asking page '{}': the answer claimed a change no tool made",
                turnRequest.definition().pageId());
            // Retracting first makes the re-ask's chunks start on a cleared answer instead of
            // following the withdrawn text.
            retractNarration(deadline, handler);
            // The re-ask passes null for askAgain and the same flag, and stays under the same
            // Deadline, so its timeout keeps running.
            stream(askAgain.get(), turnRequest, session, deadline, null, alreadyAsked);
            return true;
        } catch (Exception e) {
            log.warn("Visi Everywhere could not re-ask page '{}': {}",
                turnRequest.definition().pageId(), e.getMessage(), e);
            return false;
        }
    }

    // Withdraws the text streamed so far and tells the page a lookup follows.
    private static void retractNarration(
            VisiTurnDeadlines.Deadline deadline, CitationStreamingHandler handler) {
        // Also called by the ToolRoundAdvisor of every attempt, so narration written before a tool
        // round is withdrawn too.
        handler.discardAnswerSoFar();
        deadline.emit(VisiChatEvent.data(RETRACT_EVENT, ""));
        deadline.emit(VisiChatEvent.text("visi-chat-progress-event", "Looking up specific details..."));
    }

    /**
     * The non-streaming path: one call, no re-ask.
     */
    private void block(ChatClient.ChatClientRequestSpec request, VisiEverywhereTurnRequest turnRequest,
                       RequestSession<VisiChatEvent> session, VisiTurnDeadlines.Deadline deadline) {
        // Holds the executor thread until the whole reply has arrived.
        String answer = request.call().content();

        // Nothing is sent or stored for a reader who has left.
        if ((session.cancellation().isCancelled())) {
            deadline.abandon();
            return;
        }
        // The turn has already been settled, e.g. by its timeout.
        if (!deadline.settle()) {
            // Only logged: the timeout or an earlier outcome has already been reported to the
            // reader.
            logLateAnswer(turnRequest);
            return;
        }

        // The retry supplier always returns false, so an unfounded claim falls straight through to
        // settle, where reconciliation corrects it.
        CitationStreamingHandler handler = citationHandler(
            turnRequest, session, deadline, () -> false);
        // The whole reply goes in as one chunk, followed by completion, so the blocking path
        // reuses the streaming parser and callbacks.
        handler.handleChunk(answer);
        handler.handleComplete();
    }

    private CitationStreamingHandler citationHandler(VisiEverywhereTurnRequest turnRequest,
                                                     RequestSession<VisiChatEvent> session,
                                                     VisiTurnDeadlines.Deadline deadline,
                                                     BooleanSupplier retryUnfoundedClaim) {
        // The registry comes from the turn's tool scope. registry::size is read when the handler
        // asks, so it sees citations that tools added during the stream.
        VisiCitationRegistry registry = turnRequest.toolScope().citations();
        return new CitationStreamingHandler(
            registry::size,
            chunk -> deadline.emit(VisiChatEvent.text("visi-chat-chunk-event", chunk)),
            (finalText, citedOrdinals) -> {
                // An answer claiming what the turn's effects do not support is asked for again.
                if (checksChangeClaims(turnRequest)
                        && VisiAnswerReconciler.claimsWhatTheTurnCannotSupport(
                        finalText, turnRequest.toolScope().effects())
                        && retryUnfoundedClaim.getAsBoolean()) {
                    // The re-ask now answers this turn.
                    return;
                }
                // Exactly one answer decides the outcome; a late one is dropped.
                if (deadline.settle()) {
                    // Runs only after this answer won settle, so a single answer reaches the
                    // reader even when a re-ask and a timeout race.
                    answered(turnRequest, session, registry, finalText, citedOrdinals);
                } else {
                    logLateAnswer(turnRequest);
                }
            },
            error -> {
                // Errors raised inside the handler are settled the same way as stream errors.
                log.error("Visi Everywhere stream failed for page '{}'",
                    turnRequest.definition().pageId(), error);
                if (deadline.settle()) {
                    failTurn(turnRequest, session, VisiChatErrorCode.LLM_STREAM_ERROR);
                }
            }
        ).acceptingUnclosedMarkers();
    }

    private static void logLateAnswer(VisiEverywhereTurnRequest turnRequest) {
        log.info("Visi Everywhere dropped an answer for page '{}' that arrived after its deadline",
            turnRequest.definition().pageId());
    }

    /**
     * Steps run in a fixed order: reconcile, reject an empty answer, send citations, announce page
     * changes, then store and complete.
     */
    private void answered(VisiEverywhereTurnRequest turnRequest,
                          RequestSession<VisiChatEvent> session, VisiCitationRegistry registry,
                          String streamedAnswer, List<Integer> citedOrdinals) {
        // Corrected before anything is stored.
        VisiAnswerReconciler.Reconciliation checked = reconciled(turnRequest, session, streamedAnswer);
        // stored() can differ from the streamed text when reconciliation corrected a claim.
        String answer = checked.stored();
        // An empty answer is never stored. failTurn still announces any changes the tools made
        // before reporting EMPTY_ANSWER.
        if (VisiEverywhereConversationStore.isEmptyAnswer(answer)) {
            log.warn("Visi Everywhere got no answer text for page '{}', so the turn was not stored",
                turnRequest.definition().pageId());
            failTurn(turnRequest, session, VisiChatErrorCode.EMPTY_ANSWER);
            return;
        }
        // Citations are sent from the streamed text; a corrected answer is stored without them.
        Map<String, Object> citations = null;
        try {
            // Citations are built from the streamed text and its ordinals, and are sent even when
            // the answer was corrected. A failure is logged and the turn continues with null
            // citations.
            Map<String, Object> delivered = sendCitations(
                session, registry, citedOrdinals, streamedAnswer);
            citations = checked.corrected() ? null : delivered;
        } catch (Exception e) {
            log.warn("Visi Everywhere could not deliver citations for page '{}': {}",
                turnRequest.definition().pageId(), e.getMessage(), e);
        }
        // The page hears of its changes before the turn is stored.
        announcePageChange(turnRequest, session);
        finish(turnRequest, session, answer, citations);
    }

    private VisiAnswerReconciler.Reconciliation reconciled(VisiEverywhereTurnRequest turnRequest,
                                                           RequestSession<VisiChatEvent> session,
                                                           String answer) {
        // Pages without a write tool skip reconciliation entirely, which matches the skipped
        // re-ask check in citationHandler.
        if (!checksChangeClaims(turnRequest)) {
            return VisiAnswerReconciler.Reconciliation.untouched(answer);
        }
        try {
            VisiAnswerReconciler.Reconciliation checked = VisiAnswerReconciler.reconcile(
                answer, turnRequest.toolScope().effects());
            if (!checked.corrected()) {
                return checked;
            }
            log.warn("Visi Everywhere corrected an unfounded change claim on page '{}'",
                turnRequest.definition().pageId());
            // Sent after the streamed answer, so the reader sees the correction follow it.
            session.emit(VisiChatEvent.text("visi-chat-chunk-event", checked.streamedCorrection()));
            return checked;
        } catch (Exception e) {
            log.warn("Visi Everywhere could not reconcile the answer for page '{}': {}",
                turnRequest.definition().pageId(), e.getMessage(), e);
            return VisiAnswerReconciler.Reconciliation.untouched(answer);
        }
    }

    // Change claims are checked only on a page that declares a write tool.
    private boolean checksChangeClaims(VisiEverywhereTurnRequest turnRequest) {
        // The same check decides both the re-ask and the later correction.
        return toolRegistry.declaresAWriteTool(turnRequest.definition());
    }

    private void failTurn(VisiEverywhereTurnRequest turnRequest,
                          RequestSession<VisiChatEvent> session, VisiChatErrorCode code) {
        // The page hears of its changes even when the turn fails.
        announcePageChange(turnRequest, session);
        emitError(session, code);
    }

    // Reports the changes the tools made, never what the model says it did.
    private void announcePageChange(VisiEverywhereTurnRequest turnRequest,
                                    RequestSession<VisiChatEvent> session) {
        // No event is sent when the tools recorded no page change.
        if (!turnRequest.toolScope().effects().pageChanged()) {
            return;
        }
        try {
            // A failure to build or emit this event is logged and never stops the turn from being
            // stored or failed.
            session.emit(VisiChatEvent.data(PAGE_CHANGED_EVENT, Map.of(
                CHANGES_KEY, turnRequest.toolScope().effects().changesMade().stream()
                    .map(VisiEverywhereAsyncService::changePayload).toList())));
        } catch (Exception e) {
            log.warn("Visi Everywhere could not tell page '{}' that it changed: {}",
                turnRequest.definition().pageId(), e.getMessage(), e);
        }
    }

    private static Map<String, Object> changePayload(VisiPageEffects.Change change) {
        // LinkedHashMap keeps the subject, outcome and resultId order, and accepts null values
        // that Map.of would reject.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put(SUBJECT_KEY, change.subject());
        payload.put(OUTCOME_KEY, change.outcome());
        payload.put(RESULT_ID_KEY, change.resultId());
        return payload;
    }

    // Sends the cited sources and any quotes the answer makes. Returns what was sent, so the
    // store can keep exactly that, or null when there was nothing to send.
    private Map<String, Object> sendCitations(RequestSession<VisiChatEvent> session,
                                              VisiCitationRegistry registry,
                                              List<Integer> citedOrdinals,
                                              String finalText) {
        // Quotes are found in the answer text independently of any cited ordinals.
        List<String> quoteOccurrences = VisiQuotes.quoteOccurrences(finalText);
        // Null and empty ordinal lists both count as no citations.
        boolean cited = citedOrdinals != null && !citedOrdinals.isEmpty();
        // For example, an answer with no cited ordinals and no quotes sends no event and stores
        // null citations.
        if (!cited && quoteOccurrences.isEmpty()) {
            return null;
        }
        // The registry payload is copied into a mutable map so the quotes entry can be added.
        Map<String, Object> payload = new LinkedHashMap<>(registry.payloadFor(citedOrdinals));
        if (!quoteOccurrences.isEmpty()) {
            payload.put(QUOTES_KEY, registry.quotesFor(
                quoteOccurrences, citedOrdinals, 200000));
        }
        session.emit(VisiChatEvent.data("visi-chat-citations-event", payload));
        return payload;
    }

    /**
     * Stores the turn if the reader is still there, then closes the stream.
     */
    private void finish(VisiEverywhereTurnRequest turnRequest,
                        RequestSession<VisiChatEvent> session, String answer, Map<String, Object> citations) {
        try {
            // The turn is stored only while the session is still active. The stream is completed
            // afterwards either way unless storing throws.
            session.runIfActive(() -> conversationStore.appendTurn(
                turnRequest.conversationId(), turnRequest.clearRevision(), turnRequest.userPrompt(), answer,
                citations, turnRequest.aiSettings(), turnRequest.initiator()));
        } catch (Exception e) {
            // A storage failure is reported as an error event that also completes the stream, so
            // the normal completion below is skipped.
            log.error("Visi Everywhere could not store the answer for page '{}': {}",
                turnRequest.definition().pageId(), e.getMessage(), e);
            emitError(session);
            return;
        }
        session.complete(VisiChatEvent.complete());
    }

    private int resolveMaxTokens(VisiEverywhereTurnRequest turnRequest) {
        SystemAiSettingsResolvedDto aiSettings = turnRequest.aiSettings();
        // A missing framework or settings object hands a null provider or model to the resolver,
        // along with the "visi-chat" key and the configured fallback.
        String provider = aiSettings.getFramework() != null
            ? aiSettings.getFramework().getPropertyKey() : null;
        String model = aiSettings.getSettings() != null
            ? aiSettings.getSettings().getModel() : null;
        return llmTokenLimitResolver.resolveMaxOutputTokens(
            provider, model, "visi-chat", maxTokens);
    }

    /**
     * The default error code for summary and storage failures.
     */
    private static void emitError(RequestSession<VisiChatEvent> session) {
        emitError(session, VisiChatErrorCode.LLM_STREAM_ERROR);
    }

    private static void emitError(
            RequestSession<VisiChatEvent> session, VisiChatErrorCode code) {
        // Every error path sends the error event and then completes the stream, so the reader
        // never waits for more after an error.
        session.emit(VisiChatEvent.data("visi-chat-error-event", VisiChatErrorPayload.from(code)));
        session.complete(VisiChatEvent.complete());
    }

    /**
     * Carries everything a turn needs. conversationId and clearRevision go to appendTurn,
     * openingSummary is used only while there is no history, and toolScope supplies the tool
     * context, the citation registry and the recorded effects.
     */
    public record VisiEverywhereTurnRequest(Integer conversationId, Integer clearRevision,
            String userPrompt, VisiPageDefinition definition, VisiPageContext pageContext,
            VisiToolScope toolScope, SystemAiSettingsResolvedDto aiSettings, String openingSummary,
            LlmCallInitiator initiator) {
    }
}
