/*
 * Runs Visi chat requests on a background executor. Each request turns a user prompt into an LLM
 * generation, pushes the output to a RequestSession as server-sent events and, on success, stores
 * the exchange as a conversation turn. There are two paths. Plain chat first asks a planner for a
 * strategy, then drafts with the prior history. RAG chat uses a citation-rule system prompt and
 * routes output through a CitationStreamingHandler that renumbers citations against the document
 * chunks. Both paths resolve settings, build a chat client, re-check cancellation before each
 * costly step, and then either stream or make one blocking call depending on the settings. The
 * turn's VisiChatTimer is shared state; each terminal path finishes it with COMPLETED, CANCELLED,
 * EMPTY_ANSWER or FAILED.
 */
package com.calvitra.visi.service;

import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.LlmTokenLimitResolver;
import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;
import com.calvitra.visi.dto.RagSynthesisContext;
import com.calvitra.visi.dto.RetrievalNotice;
import com.calvitra.visi.dto.VisiChatErrorPayload;
import com.calvitra.visi.dto.VisiChatPlan;
import com.calvitra.visi.exception.VisiChatErrorCode;
import com.calvitra.visi.sse.VisiChatEvent;
import com.calvitra.visi.writer.service.CompletedWriterExchange;
import com.calvitra.visi.writer.service.VisiWriterSources;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import reactor.core.Disposable;

@Service
@RequiredArgsConstructor
@Slf4j
public class VisiAsyncService {

    /**
     * Simple class name and message fragment of the client error that marks a streamed generation stopped by a
     * content filter; such errors are reported as {@link VisiChatErrorCode#LLM_CONTENT_FILTERED}.
     */
    private static final String MISSING_DELTA_EXCEPTION = "OpenAIInvalidDataException";
    /**
     * Matched with contains, so the fragment may sit anywhere inside a longer exception message.
     */
    private static final String MISSING_DELTA_MESSAGE = "`delta` is not set";
    /**
     * Caps the cause-chain walk at ten links, so a very long or cyclic cause chain still ends.
     */
    private static final int MAX_CAUSE_DEPTH = 10;

    // The static instruction block: identity, purpose, expertise, and formatting rules.
    private final static String SYSTEM_PROMPT = """
            You are Visi, the AI writing assistant for CalviTra. Your purpose is to help users create impactful, and professional business content. Thoroughly research \
            the topic and provide comprehensive and well-informed responses. You are an expert in effective business communication. Use markdown in your response. \
            Do not use emojis or other pictographic characters in your responses. Do not enclosed your response into a markdown block ( three backtick )\s""";
    /**
     * The refusal sentence in rule 4 is identical to NO_RELEVANT_INFO_MESSAGE, so changing one
     * without the other breaks any exact-match check on that text.
     */
    public static final String RAG_SYSTEM_PROMPT = """
            You are a helpful AI assistant specialized in providing accurate, well-cited answers based on provided source documents. Your task is to answer user requests using \
            ONLY the information from the given sources.
            
            RESPONSE RULES:
            1. Use ONLY information from the provided sources
            2. ALWAYS cite your sources using ONLY the format §source_id§, open section sign §, the value of the source id and close the section sign §
            3. The value of the source_id MUST be the exact integer number contained in the tags <source_id> and </source_id>
            4. If the sources don't contain relevant information to fulfill the user request, respond with "We found no relevant information in the attached sources."
            5. Multiple citations §1§ §2§ and so on, can be used when combining information from different sources
            6. Do not make assumptions or add information beyond what's in the sources
            7. There is no source_id equal to 0. All source_id must be bigger than 0
            8. Before using any citation, double-check that the source_id exists in the provided sources
            9. NEVER use a source_id that isn't present in the provided XML sources
            10. All source_id must be an integer number
            11. Do not use roman numeral or floating point numbers for source_id
            12. Do not include a source list at the end of your response. The user has this information already.
            
            SOURCE FORMAT:
            Sources will be provided in XML format:
            <sources>
                <source>
                    <source_id>1</source_id>
                    <source_snippet>source text</source_snippet>
                </source>
            </sources>
            EXAMPLE SOURCES:
            <sources>
                <source>
                    <source_id>1</source_id>
                    <source_snippet>The Golden Gate Bridge was completed in 1937. It connects San Francisco to Marin County.</source_snippet>
                </source>
                <source>
                    <source_id>2</source_id>
                    <source_snippet>The Golden Gate Bridge is painted in "International Orange" color.</source_snippet>
                </source>
            </sources>
            
            EXAMPLE CORRECT RESPONSES:
            Question: "When was the Golden Gate Bridge built and what color is it?"
            Correct Response: "The Golden Gate Bridge was completed in 1937 §1§ and is painted in "International Orange" color §2§."
            Question: "How many people cross the bridge daily?"
            Correct Response: "We found no relevant information in the attached sources."
            EXAMPLE INCORRECT RESPONSES:
            Question: "When was the Golden Gate Bridge built?"
            Incorrect Response: "The Golden Gate Bridge was completed in 1937 §3§." (WRONG - source_id 3 doesn't exist in the sources)
            Correct Response: "The Golden Gate Bridge was completed in 1937 §1§."
            
            YOUR RESPONSE MUST:
            - Be detailed and written with clarity
            - Be formatted and well-structured based on the subject matter
            - Use markdown in your response
            - Clearly indicate when information is not available
            - Synthesize information from multiple sources when appropriate
            - ALWAYS verify that each source_id exists in the provided sources before using it
            - Double-check that each citation matches the correct source of information
            - ALWAYS use the correct format for citations, which is section sign with the source_id and section sign again. Ex: §source_id§
            
            CITATION VERIFICATION STEPS:
            1. Before writing a citation, look at the provided XML sources
            2. Find the exact source containing your information
            3. Use ONLY the source_id number from the <source_id> tags
            4. Verify that the citation matches the correct source of information
            5. Never use a source_id that isn't present in the provided sources
            Process user requests using the provided sources and these guidelines.""";

    /**
     * Appended to the RAG system prompt only when the request has mixed sources (see
     * {@link #processRagChatAsync}); other RAG requests keep the base prompt above.
     */
    public static final String STRUCTURED_SOURCE_GUIDANCE = """
            
            
            ATTACHED SOURCES:
            The user has attached one or more sources to this request: Document(s) and/or Collection(s). An attached \
            Document is the target of the request — the specific thing to answer about, fill out, or summarize. An \
            attached Collection is background material — a broader knowledge base to search for information that \
            helps satisfy the request, not the target itself. When both are attached, use the Collection's content \
            to inform your answer about the Document, unless the user's own wording clearly says otherwise. When \
            only one type is attached, treat it as general grounding material. When a source begins with 'Full \
            content of the referenced document "name"', it is the authoritative, complete text of that document — \
            never claim the document is missing from the sources when such a source is present.""";

    /** Document-aware RAG system prompt: the base prompt with {@link #STRUCTURED_SOURCE_GUIDANCE} appended. */
    public static final String RAG_SYSTEM_PROMPT_WITH_SOURCE_GUIDANCE = RAG_SYSTEM_PROMPT + STRUCTURED_SOURCE_GUIDANCE;

    /**
     * Shared by both pipelines and passed, with the resolved token limit, to chatOptionsFor.
     */
    private static final double DEFAULT_TEMPERATURE = 0.8;
    /**
     * Event names the client receives. Chunk events carry incremental sanitized text, answer
     * events carry a full replacement for text already streamed, error events carry a
     * VisiChatErrorPayload, notice events carry a RetrievalNotice, and progress events carry
     * status lines.
     */
    public static final String CHAT_CHUNK_EVENT = "visi-chat-chunk-event";
    public static final String CHAT_ANSWER_EVENT = "visi-chat-answer-event";
    public static final String CHAT_ERROR_EVENT = "visi-chat-error-event";
    public static final String CHAT_PROGRESS_EVENT = "visi-chat-progress-event";
    public static final String CHAT_CLARIFICATION_EVENT = "visi-chat-clarification-event";
    public static final String CHAT_GRAPHIC_REQUEST_EVENT = "visi-chat-graphic-request-event";
    public static final String CHAT_GRAPHIC_RESPONSE_EVENT = "visi-graphic-response-event";
    public static final String CHAT_CLARIFICATION_SUMMARY_EVENT = "visi-chat-clarification-summary-event";
    public static final String CHAT_NOTICE_EVENT = "visi-chat-notice-event";
    /**
     * Same text the RAG prompt tells the model to return when the sources hold nothing relevant.
     */
    public static final String NO_RELEVANT_INFO_MESSAGE = "We found no relevant information in the attached sources.";

    /**
     * Builds the chat client attributed to the initiator for usage accounting.
     */
    private final VisiLlmResponseHelper llmResponseHelper;
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    /**
     * Sends citation metadata after a RAG answer completes; its failures are caught and downgraded
     * to a notice.
     */
    private final CitationService citationService;
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
    private final LlmTokenLimitResolver llmTokenLimitResolver;
    /**
     * Renders turn history as text for the planner and as messages for drafting, and stores the
     * finished turn through finishTurn.
     */
    private final VisiChatHistory chatHistory;
    /**
     * Produces the VisiChatPlan whose strategy is appended to the drafting prompt.
     */
    private final VisiChatPlannerService visiChatPlannerService;

    /**
     * Configured output cap, defaulting to 4000 when the property is absent. It is only a hint
     * passed to LlmTokenLimitResolver, which may return a different limit for the provider and
     * model.
     */
    @Value("${vt.llm.visi-chat.max-tokens:4000}")
    private int maxTokens;

    /**
     * Lets a caller hand an already-assembled RAG pipeline to the executor and return at once.
     * Exceptions are logged and swallowed, so nothing is emitted to the session from here.
     */
    @Async("visiTaskExecutor")
    public void runRagChatPipelineAsync(Runnable pipeline) {
        try {
            pipeline.run();
        } catch (Exception e) {
            // Safety net: logs any exception the pipeline lets escape from the @Async invocation.
            log.error("RAG chat pipeline failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Plain-chat pipeline: settings, planning, prompt assembly, then generation. Streaming returns
     * as soon as the subscription is registered, so this method usually ends before the answer
     * does.
     */
    @Async("visiTaskExecutor")
    public void processChatAsync(
            LlmCallInitiator initiator,
            String userPrompt,
            VisiChatTurn turn,
            RequestSession<VisiChatEvent> session
    ) {
        String username = initiator.username();
        log.debug("Starting async processing of visi chat request for user: {}", username);

        // A cancel that landed between turn initialization and async execution must not start an LLM call
        if (stopIfCancelled(session, turn)) {
            return;
        }

        VisiChatTimer timer = turn.timer();
        try {
            // Settings are resolved per request, so provider, model and streaming mode can change
            // between requests.
            SystemAiSettingsResolvedDto aiSettings = llmFeatureProviderResolver.resolve(LlmFeature.VISI_CHAT);
            ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings, VisiLlmUsage.chat(initiator));
            // Resolved once and reused for the drafting call's options.
            int resolvedMaxTokens = resolveVisiMaxTokens(aiSettings);

            // Planner step: produces a plan whose strategy is handed to the drafting model.
            session.emit(VisiChatEvent.text(CHAT_PROGRESS_EVENT, "Planning your request..."));
            String history = chatHistory.historyAsText(turn.history());
            // If the planner throws, the PLAN span is never ended; control goes to the catch
            // block, which finishes the timer as FAILED.
            timer.begin(VisiChatPhase.PLAN);
            VisiChatPlan plan = visiChatPlannerService.plan(initiator, userPrompt, history, aiSettings);
            timer.end(VisiChatPhase.PLAN);

            // A cancel that arrived during a (potentially slow) plan call must not spawn the generation call
            if (stopIfCancelled(session, turn)) {
                return;
            }

            // The drafting model gets the prior turns of the history, then the current prompt
            // carrying the planner's handoff.
            List<Message> priorMessages = chatHistory.historyMessages(turn.history());
            String resolvedUserPrompt = buildUserPromptWithPlan(userPrompt, plan);

            session.emit(VisiChatEvent.text(CHAT_PROGRESS_EVENT, "Composing answer..."));
            // Message order is system prompt, prior turns, then the current prompt with the plan
            // note, so the note is always the last user content.
            ChatClient.ChatClientRequestSpec request = chatClient.prompt()
                    .system(SYSTEM_PROMPT)
                    .messages(priorMessages)
                    .user(resolvedUserPrompt)
                    .options(configuredLlmProviderResolver.chatOptionsFor(aiSettings, DEFAULT_TEMPERATURE,
                            resolvedMaxTokens));

            // Re-check right before the generation call is actually subscribed
            if (stopIfCancelled(session, turn)) {
                return;
            }

            // GENERATE opens here and closes only in finishCompleted; on cancel, empty answer or
            // failure the timer is finished with another outcome instead.
            timer.begin(VisiChatPhase.GENERATE);
            if (aiSettings.isStreaming()) {
                streamChat(request, aiSettings, initiator, turn, session);
            } else {
                callChat(request, aiSettings, initiator, turn, session);
            }

            // Logged after submission, not after completion; in streaming mode the answer is still
            // arriving on another thread.
            log.debug("Chat request submitted to LLM service for user: {}", username);
        } catch (Exception e) {
            // Catches only exceptions thrown synchronously here. Errors raised later inside the
            // stream reach emitStreamError through the subscriber's error callback instead.
            handleProcessingError(username, turn, session, userPrompt, e);
        }
    }

    /** Appends the invisible drafting handoff to the current user prompt. */
    private String buildUserPromptWithPlan(String userPrompt, VisiChatPlan plan) {
        // A null plan or a blank strategy leaves the prompt unchanged. For example, "Draft an
        // intro" with strategy "Lead with cost savings" becomes "Draft an intro", a blank line,
        // then "[Internal note (do not mention to the user): Lead with cost savings]".
        if (plan == null) return userPrompt;
        if (StringUtils.isNotBlank(plan.strategy())) {
            // An invisible drafting handoff, not a user instruction.
            return userPrompt + "\n\n[Internal note (do not mention to the user): " + plan.strategy() + "]";
        }
        return userPrompt;
    }

    private void streamChat(
            ChatClient.ChatClientRequestSpec request,
            SystemAiSettingsResolvedDto aiSettings,
            LlmCallInitiator initiator,
            VisiChatTurn turn,
            RequestSession<VisiChatEvent> session
    ) {
        String username = initiator.username();
        // The sanitizer keeps state across chunks and may hold back part of one; flush on
        // completion releases whatever it still holds.
        UnicodeStreamSanitizer sanitizer = new UnicodeStreamSanitizer();
        StringBuilder assistantResponseBuffer = new StringBuilder();   // accumulates ONLY text delivered, so history matches what the user saw
        VisiChatTimer timer = turn.timer();

        // doOnCancel fires when the subscription is disposed, recording CANCELLED without emitting
        // anything.
        Disposable subscription = request.stream()
                .chatResponse()
                .doOnCancel(() -> timer.finish(VisiChatOutcome.CANCELLED))
                .subscribe(
                        response -> {
                            // Responses without a result, or with null text, are skipped and do
                            // not count as tokens.
                            String chunk = response.getResult() != null
                                    ? response.getResult().getOutput().getText() : null;
                            if (chunk != null) {
                                String sanitized = sanitizer.sanitize(chunk);
                                // A chunk the sanitizer reduces to empty sends no event and does
                                // not mark a first token.
                                if (!sanitized.isEmpty()) {
                                    timer.firstToken();   // marks the first delivered token
                                    assistantResponseBuffer.append(sanitized);
                                    session.emit(VisiChatEvent.text(CHAT_CHUNK_EVENT, sanitized));
                                }
                            }
                        },
                        error -> {
                            // Runs on the reactor thread, outside processChatAsync's try block, so
                            // stream failures are reported only through this path.
                            log.error("Error in streaming callback for user: {}", username, error);
                            emitStreamError(session, turn, error);
                        },
                        () -> {
                            // The held tail is flushed before the blank check, so a stream whose
                            // only text arrives at flush still counts as an answer.
                            String tail = sanitizer.flush();
                            if (!tail.isEmpty()) {
                                assistantResponseBuffer.append(tail);
                                session.emit(VisiChatEvent.text(CHAT_CHUNK_EVENT, tail));
                            }
                            // Blank means empty or whitespace only. For example, chunks of "  "
                            // and "\n" give a blank buffer and end the turn as EMPTY_ANSWER with
                            // nothing stored.
                            if (StringUtils.isBlank(assistantResponseBuffer)) {
                                emitEmptyAnswer(session, turn, username);  // blank answer -> error, never a history row
                                return;
                            }
                            log.debug("Completed chat response for user: {}", username);
                            // Timer is closed before the turn is stored, so storage time is not
                            // counted in GENERATE.
                            finishCompleted(timer);
                            chatHistory.finishTurn(session, turn.history(),
                                    ungrounded(turn, assistantResponseBuffer.toString()), aiSettings, initiator);
                        }
                );
        // Hands the Disposable to the session so a later cancel can dispose the upstream call,
        // which triggers the doOnCancel above.
        session.registerUpstream(subscription);
    }

    private void callChat(
            ChatClient.ChatClientRequestSpec request,
            SystemAiSettingsResolvedDto aiSettings,
            LlmCallInitiator initiator,
            VisiChatTurn turn,
            RequestSession<VisiChatEvent> session
    ) {
        String username = initiator.username();
        // Blocks the executor thread until the provider returns the whole response.
        String response = extractText(request.call().chatResponse());
        // With a single blocking call, the first token is taken to arrive with the full response.
        turn.timer().firstToken();

        // The provider call is not interruptible: a cancel that landed while it ran wins, and the
        // whole response is discarded (nothing emitted, nothing persisted)
        if (stopIfCancelled(session, turn)) {
            log.debug("Discarding non-streaming chat response for cancelled turn, user: {}", username);
            return;
        }

        UnicodeStreamSanitizer sanitizer = new UnicodeStreamSanitizer();
        // Sanitize and flush run back to back because the whole text arrives in one piece. A null
        // response becomes "", which then takes the empty-answer path.
        String sanitized = response == null ? "" : sanitizer.sanitize(response) + sanitizer.flush();
        if (StringUtils.isBlank(sanitized)) {
            emitEmptyAnswer(session, turn, username);  // blank answer -> error, never a history row
            return;
        }
        // The whole answer goes out as a single chunk event; no answer event follows.
        session.emit(VisiChatEvent.text(CHAT_CHUNK_EVENT, sanitized));
        log.debug("Completed non-streaming chat response for user: {}", username);
        finishCompleted(turn.timer());
        chatHistory.finishTurn(session, turn.history(), ungrounded(turn, sanitized), aiSettings, initiator);
    }

    /**
     * Builds a stored exchange for answers without citations or sources, keeping the original
     * prompt and any clarification answers.
     */
    private static CompletedWriterExchange ungrounded(VisiChatTurn turn, String answer) {
        return CompletedWriterExchange.ungrounded(
                turn.originalUserPrompt(), answer, turn.clarificationAnswers());
    }

    /**
     * RAG pipeline. It skips the planner and sends no prior-turn messages, so the model sees only
     * the system prompt and this user prompt.
     */
    @Async("visiTaskExecutor")
    public void processRagChatAsync(
            LlmCallInitiator initiator,
            String userPrompt,
            VisiChatTurn turn,
            RagSynthesisContext synthesisContext,
            RequestSession<VisiChatEvent> session
    ) {
        String username = initiator.username();
        List<RagDocumentChunk> documentChunks = synthesisContext.chunks();
        log.debug("Starting async processing of visi rag chat request for user: {}", username);

        // Same cancel-before-start rule as processChatAsync: don't spawn a call for an already-cancelled turn
        if (stopIfCancelled(session, turn)) {
            return;
        }

        try {
            SystemAiSettingsResolvedDto aiSettings = llmFeatureProviderResolver.resolve(LlmFeature.VISI_CHAT);
            ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings, VisiLlmUsage.chat(initiator));
            // Streams citation-aware chunks to the client and, on completion, renumbers citations,
            // sends citation metadata and stores the turn.
            CitationStreamingHandler handler = new CitationStreamingHandler(
                    documentChunks.size(),
                    new LivePassageNumbering(documentChunks),
                    chunk -> {
                        // Called for every emitted chunk, not only the first.
                        turn.timer().firstToken();  // marks the first delivered token
                        session.emit(VisiChatEvent.text(CHAT_CHUNK_EVENT, chunk));
                    },
                    streamed -> {
                        // Checked before renumbering, so a blank answer never sends citations and
                        // is never stored.
                        if (StringUtils.isBlank(streamed.streamedText())) {
                            emitEmptyAnswer(session, turn, username);  // blank answer -> error, never a history row
                            return;
                        }

                        // Renumber the citations the model used against the document chunks.
                        List<Integer> citedSourceIds = streamed.citedSourceIds();
                        // Uses the source-numbered form of the text and the ids the model cited.
                        // The result supplies both the client-facing answer and the source ids
                        // kept after renumbering.
                        CitationRenumbering.RenumberedAnswer renumbered = CitationRenumbering.renumber(
                                streamed.sourceNumberedText(), citedSourceIds, documentChunks);
                        // The client already has the streamed text, so a replacement answer event
                        // is sent only when renumbering changed it.
                        if (!streamed.streamedText().equals(renumbered.answer())) {
                            // Replace the streamed text with the renumbered answer (skipped when identical).
                            session.emit(VisiChatEvent.text(CHAT_ANSWER_EVENT, renumbered.answer()));
                        }
                        try {
                            // Runs inside the completion callback; an exception here would
                            // otherwise skip storing the turn, hence the catch.
                            citationService.sendCitations(session, renumbered, synthesisContext.sourcesByHash());
                        } catch (Exception e) {
                            // Citation failures are non-fatal: the answer is already complete, so the turn is
                            // still stored.
                            log.warn("Failed to send citation metadata for user: {}", username, e);
                            // Best-effort customer message; the turn still completes, still without citations
                            notifyCitationsUnavailable(session, citedSourceIds);
                        }

                        // Record the kept citations and their source summaries with the stored turn.
                        VisiWriterSources.Recorded recorded = VisiWriterSources.record(
                                documentChunks, synthesisContext.sourcesByHash(), renumbered.sourceIds());

                        finishCompleted(turn.timer());
                        chatHistory.finishTurn(session, turn.history(), new CompletedWriterExchange(
                                        turn.originalUserPrompt(), renumbered.answer(),
                                        turn.clarificationAnswers(), recorded.citations(), recorded.sources(),
                                        turn.selection(), null),
                                aiSettings, initiator);
                    },
                    error -> {
                        log.error("Error in rag streaming callback for user: {}", username, error);
                        emitStreamError(session, turn, error);
                    }
            );

            // Resolved after the handler is built but before the request, with the same limit
            // logic as plain chat.
            int resolvedMaxTokens = resolveVisiMaxTokens(aiSettings);
            // Mixed-source turns get the prompt with source guidance; all others keep the plain RAG prompt.
            String resolvedSystemPrompt = synthesisContext.hasMixedSources()
                    ? RAG_SYSTEM_PROMPT_WITH_SOURCE_GUIDANCE
                    : RAG_SYSTEM_PROMPT;
            ChatClient.ChatClientRequestSpec request = chatClient.prompt()
                    .system(resolvedSystemPrompt)
                    .user(userPrompt)
                    .options(configuredLlmProviderResolver.chatOptionsFor(aiSettings, DEFAULT_TEMPERATURE, resolvedMaxTokens));

            // Re-check right before the generation call is actually subscribed
            if (stopIfCancelled(session, turn)) {
                return;
            }

            turn.timer().begin(VisiChatPhase.GENERATE);
            if (aiSettings.isStreaming()) {
                // Both branches feed the same handler, so citation, storage and error behaviour is
                // the same in either mode.
                streamRagChat(request, handler, turn.timer(), session);
            } else {
                callRagChat(request, handler, turn.timer(), session);
            }

            log.debug("Rag chat request submitted to LLM service for user: {}", username);
        } catch (Exception e) {
            handleProcessingError(username, turn, session, userPrompt, e);
        }
    }

    private void streamRagChat(
            ChatClient.ChatClientRequestSpec request,
            CitationStreamingHandler handler,
            VisiChatTimer timer,
            RequestSession<VisiChatEvent> session
    ) {
        Disposable subscription = request.stream()
                .chatResponse()
                .doOnCancel(() -> timer.finish(VisiChatOutcome.CANCELLED))
                .subscribe(
                        response -> {
                            String chunk = response.getResult() != null
                                    ? response.getResult().getOutput().getText() : null;
                            if (chunk != null) {
                                handler.handleChunk(chunk);
                            }
                        },
                        error -> handler.handleError(error instanceof Exception ex ? ex : new RuntimeException(error)),
                        handler::handleComplete
                );
        session.registerUpstream(subscription);
    }

    private void callRagChat(
            ChatClient.ChatClientRequestSpec request,
            CitationStreamingHandler handler,
            VisiChatTimer timer,
            RequestSession<VisiChatEvent> session
    ) {
        try {
            // Blocking call. Any exception from the call itself or from the handler's chunk and
            // completion callbacks falls to handleError below.
            String response = extractText(request.call().chatResponse());
            // Not interruptible: discard a complete response that arrived after the cancel
            if (isCancelled(session)) {
                timer.finish(VisiChatOutcome.CANCELLED);
                return;
            }
            // A null response sends no chunk, but completion still runs, so the handler decides
            // the outcome from the text it has.
            if (response != null) {
                handler.handleChunk(response);
            }
            handler.handleComplete();
        } catch (Exception e) {
            handler.handleError(e);
        }
    }

    /**
     * Reads only the session's cancellation flag and has no side effects.
     */
    private static boolean isCancelled(RequestSession<VisiChatEvent> session) {
        return session.cancellation().isCancelled();
    }

    /**
     * Returns true after finishing the timer as CANCELLED; callers must then return without
     * emitting anything or completing the session.
     */
    private static boolean stopIfCancelled(RequestSession<VisiChatEvent> session, VisiChatTurn turn) {
        if (!isCancelled(session)) {
            return false;
        }
        turn.timer().finish(VisiChatOutcome.CANCELLED);
        return true;
    }

    /** Closes out a completed generation: end the GENERATE span, then finish the timer as COMPLETED. */
    private static void finishCompleted(VisiChatTimer timer) {
        timer.end(VisiChatPhase.GENERATE);
        timer.finish(VisiChatOutcome.COMPLETED);
    }

    /**
     * Returns null when the response or its result is missing; getOutput is dereferenced without a
     * null check.
     */
    private String extractText(ChatResponse response) {
        return response != null && response.getResult() != null
                ? response.getResult().getOutput().getText()
                : null;
    }

    /**
     * Resolves the maximum output tokens for the provider and model that will run the Visi response, passing the
     * configured max-tokens value to {@link LlmTokenLimitResolver}.
     */
    private int resolveVisiMaxTokens(SystemAiSettingsResolvedDto aiSettings) {
        // A missing framework or settings object passes null provider or model on, leaving the
        // fallback to the resolver.
        String visiProvider = aiSettings.getFramework() != null ? aiSettings.getFramework().getPropertyKey() : null;
        String visiModel = aiSettings.getSettings() != null ? aiSettings.getSettings().getModel() : null;
        // "visi-chat" names this feature to the resolver, and maxTokens is the configured value it
        // works from.
        return llmTokenLimitResolver.resolveMaxOutputTokens(visiProvider, visiModel, "visi-chat", maxTokens);
    }

    /**
     * Logs the prompt cut to 100 characters. A 250-character prompt is logged as its first 97
     * characters plus "...".
     */
    private void handleProcessingError(
            String username, VisiChatTurn turn, RequestSession<VisiChatEvent> session, String userPrompt, Exception e) {
        log.error("Error processing chat request for user: {}. Prompt: '{}'",
                username,
                StringUtils.abbreviate(userPrompt, 100),
                e);
        emitStreamError(session, turn, e);
    }

    /**
     * Walks the cause chain (at most {@link #MAX_CAUSE_DEPTH} links) looking for the client's missing-{@code delta}
     * parse failure.
     */
    static boolean isContentFilterStop(Throwable error) {
        // Examines the error itself at depth 0, then its causes. A RuntimeException wrapping an
        // OpenAIInvalidDataException whose message contains "`delta` is not set" matches at depth
        // 1. Matching is by simple class name, so a class with that name in any package matches.
        int depth = 0;
        for (Throwable current = error; current != null && depth < MAX_CAUSE_DEPTH; current = current.getCause(), depth++) {
            String message = current.getMessage();
            if (MISSING_DELTA_EXCEPTION.equals(current.getClass().getSimpleName())
                    && message != null
                    && message.contains(MISSING_DELTA_MESSAGE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells the customer that citations could not be sent for this answer; only when sources were cited, since
     * answers without citations have nothing to report about.
     */
    private void notifyCitationsUnavailable(RequestSession<VisiChatEvent> session, List<Integer> citedSourceIds) {
        // A null or empty id list returns without emitting, since no citation was ever promised.
        if (citedSourceIds == null || citedSourceIds.isEmpty()) {
            return;
        }
        // Already running inside a catch block in the completion callback, so a failed emit is
        // logged rather than allowed to stop the turn from being stored.
        try {
            session.emit(VisiChatEvent.data(CHAT_NOTICE_EVENT, RetrievalNotice.citationsUnavailable()));
        } catch (Exception ex) {
            log.warn("Failed to send citations-unavailable notice", ex);
        }
    }

    /**
     * A turn whose model produced no answer text terminates with an EMPTY_ANSWER error instead of persisting a
     * blank conversation entry; the session is still completed.
     */
    private static void emitEmptyAnswer(RequestSession<VisiChatEvent> session, VisiChatTurn turn, String username) {
        // The timer is finished before the error event and session completion, so the recorded
        // outcome is in place before the client sees the end of the stream.
        turn.timer().finish(VisiChatOutcome.EMPTY_ANSWER);
        log.warn("Visi got no answer text for user: {}, so the turn was not stored", username);
        session.emit(VisiChatEvent.data(CHAT_ERROR_EVENT, VisiChatErrorPayload.from(VisiChatErrorCode.EMPTY_ANSWER)));
        session.complete(VisiChatEvent.complete());
    }

    /** Single owner of stream-error emission. */
    private void emitStreamError(RequestSession<VisiChatEvent> session, VisiChatTurn turn, Throwable error) {
        // A cancelled turn is finished as cancelled, not reported as an error
        if (stopIfCancelled(session, turn)) {
            return;
        }
        // Not cancelled: the timer records FAILED, the mapped error code is sent, and the session
        // is completed, ending the client's stream.
        turn.timer().finish(VisiChatOutcome.FAILED);
        VisiChatErrorPayload payload = VisiChatErrorPayload.from(streamErrorCode(error));
        session.emit(VisiChatEvent.data(CHAT_ERROR_EVENT, payload));
        session.complete(VisiChatEvent.complete());
    }

    /**
     * Order matters: a content-filter stop is checked first, then an unreachable provider maps to
     * AI_DISABLED, and every other failure becomes LLM_STREAM_ERROR.
     */
    private static VisiChatErrorCode streamErrorCode(Throwable error) {
        if (isContentFilterStop(error)) {
            return VisiChatErrorCode.LLM_CONTENT_FILTERED;
        }
        return LlmGenerationException.isUnreachable(error) ? VisiChatErrorCode.AI_DISABLED : VisiChatErrorCode.LLM_STREAM_ERROR;
    }
}
