/*
 * Routes Visi chat memory between two backends, chosen per request by resolve: an in-memory
 * per-user legacy store and a persisted Writer conversation history. Callers pass the
 * ResolvedChatHistory from resolve back into historyAsText or historyMessages to build prompt
 * context. They pass it again into finishTurn or finishStreamedGraphicTurn to record the completed
 * exchange. Writer reads and writes go through WriterHistoryTransactions under configurable
 * deadlines. Every storage outcome is counted in a Micrometer counter and turned into a versioned
 * result payload, and a newly created chat may then be named.
 */
package com.calvitra.visi.service;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.entity.VisiWriterChatFields;
import com.calvitra.visi.everywhere.dto.VisiCitationRegistry;
import com.calvitra.visi.sse.VisiChatEvent;
import com.calvitra.visi.util.VisiUtil;
import com.calvitra.visi.writer.exception.WriterConversationUnavailableException;
import com.calvitra.visi.writer.exception.WriterHistoryUnavailableException;
import com.calvitra.visi.writer.service.CompletedWriterExchange;
import com.calvitra.visi.writer.service.CompletionResult;
import com.calvitra.visi.writer.service.ResolvedChatHistory;
import com.calvitra.visi.writer.service.StorageOutcome;
import com.calvitra.visi.writer.service.VisiWriterConversationStore;
import com.calvitra.visi.writer.service.VisiWriterTitleService;
import com.calvitra.visi.writer.service.WriterBinding;
import com.calvitra.visi.writer.service.WriterChatIdentity;
import com.calvitra.visi.writer.service.WriterExchange;
import com.calvitra.visi.writer.service.WriterHistoryTransactions;
import com.calvitra.visi.writer.service.WriterOperationResult;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class VisiChatHistory {

    /**
     * Name of the SSE data event that carries resultPayload; the payload's "version" key holds
     * RESULT_EVENT_VERSION.
     */
    public static final String RESULT_EVENT = "visi-chat-result-event";
    /**
     * Counter name tagged with the outcome name, incremented once per storage attempt in
     * outcomeOf.
     */
    static final String STORAGE_METRIC = "visi.writer.history.storage";
    static final int RESULT_EVENT_VERSION = 1;

    private final VisiChatMemoryService legacyMemory;
    private final FeatureFlagService featureFlagService;
    private final WriterHistoryTransactions transactions;
    private final VisiWriterConversationStore store;
    private final VisiWriterTitleService titleService;
    private final MeterRegistry meterRegistry;

    /**
     * Deadline in milliseconds given to transactions.run when resolving history; 2000 when the
     * property is unset.
     */
    @Value("${vt.visi.writer-history.operation-deadline-ms:2000}")
    private long operationDeadlineMillis;

    /**
     * Deadline in milliseconds given to transactions.run when storing a completed answer; 2000
     * when unset.
     */
    @Value("${vt.visi.writer-history.write-deadline-ms:2000}")
    private long writeDeadlineMillis;

    /**
     * Falls back to legacy memory when the request has no parseable Writer identity or the
     * VISI_WRITER_HISTORY flag is off. Otherwise a null workspace, or a failure caused by
     * WriterConversationUnavailableException, raises that exception. Any other non-completed
     * result, failed or unknown, is logged and raised as WriterHistoryUnavailableException.
     */
    public ResolvedChatHistory resolve(VisiWriterChatFields request, String username, Integer workspaceId) {
        Optional<WriterChatIdentity> identity = WriterChatIdentity.parse(request);
        if (identity.isEmpty() || !featureFlagService.isEnabled(FeatureFlag.VISI_WRITER_HISTORY)) {
            return new ResolvedChatHistory.Legacy(username);
        }
        if (workspaceId == null) {
            throw new WriterConversationUnavailableException();
        }
        // The store call receives the budget that run supplies for operationDeadlineMillis, and
        // its result comes back wrapped with a status.
        var resolved = transactions.run(
                operationDeadlineMillis,
                budget -> store.resolve(budget, workspaceId, username, identity.get()));
        if (resolved.status() == WriterOperationResult.Status.COMPLETED) {
            return new ResolvedChatHistory.Writer(resolved.value());
        }
        if (resolved.failedBecause(WriterConversationUnavailableException.class)) {
            throw new WriterConversationUnavailableException();
        }
        log.warn("Visi Writer chat history could not be resolved in time: {}", describe(resolved));
        throw new WriterHistoryUnavailableException();
    }

    /**
     * Renders the Writer window as one "User:" and one "Assistant:" line per exchange: an exchange
     * with question q and answer a gives "User: q\nAssistant: a\n", and an empty window gives "".
     * Any history that is not Writer is cast to Legacy, and the cast throws ClassCastException if
     * it is neither.
     */
    public String historyAsText(ResolvedChatHistory history) {
        if (history instanceof ResolvedChatHistory.Writer writer) {
            StringBuilder text = new StringBuilder();
            for (WriterExchange exchange : writer.binding().window()) {
                // The question includes any clarification answers and the answer has citation
                // markers stripped, matching what historyMessages produces.
                text.append("User: ").append(effectiveQuestion(exchange)).append('\n');
                text.append("Assistant: ").append(modelAnswer(exchange)).append('\n');
            }
            return text.toString();
        }
        return legacyMemory.getHistoryAsText(((ResolvedChatHistory.Legacy) history).username());
    }

    /**
     * Builds the same window as historyAsText, but as Spring AI messages: one user/assistant pair
     * per exchange, in window order.
     */
    public List<Message> historyMessages(ResolvedChatHistory history) {
        if (history instanceof ResolvedChatHistory.Writer writer) {
            List<Message> messages = new ArrayList<>();
            for (WriterExchange exchange : writer.binding().window()) {
                messages.add(new UserMessage(effectiveQuestion(exchange)));
                messages.add(new AssistantMessage(modelAnswer(exchange)));
            }
            return messages;
        }
        return legacyMemory.getHistoryMessages(((ResolvedChatHistory.Legacy) history).username());
    }

    public void clearLegacy(String username) {
        legacyMemory.clear(username);
    }

    /**
     * A legacy turn is appended only while the session is still active, and then the stream is
     * completed. Writer turns go to finishWriterTurn, which does its own completion.
     */
    public void finishTurn(
            RequestSession<VisiChatEvent> session,
            ResolvedChatHistory history,
            CompletedWriterExchange exchange,
            SystemAiSettingsResolvedDto aiSettings,
            LlmCallInitiator initiator) {
        if (history instanceof ResolvedChatHistory.Writer writer) {
            finishWriterTurn(session, writer.binding(), exchange, aiSettings, initiator);
            return;
        }
        String username = ((ResolvedChatHistory.Legacy) history).username();
        session.runIfActive(() -> legacyMemory.appendTurn(username, exchange.question(), exchange.answer()));
        session.complete(VisiChatEvent.complete());
    }

    private void finishWriterTurn(
            RequestSession<VisiChatEvent> session,
            WriterBinding binding,
            CompletedWriterExchange exchange,
            SystemAiSettingsResolvedDto aiSettings,
            LlmCallInitiator initiator) {
        // A blank answer is not stored and no result event is sent; the stream is just completed.
        if (StringUtils.isBlank(exchange.answer())) {
            session.complete(VisiChatEvent.complete());
            return;
        }
        // The AtomicReference carries the stored result out of the lambda. !session.isActive() is
        // evaluated inside the lambda, so the client-left store path is picked at the moment the
        // write runs.
        AtomicReference<CompletionResult> stored = new AtomicReference<>();
        // When runUnlessCancelled returns false, this method emits no result event and does not
        // complete the session.
        if (!session.runUnlessCancelled(() -> stored.set(storeCompleted(binding, exchange, !session.isActive())))) {
            return;
        }
        CompletionResult result = stored.get();
        logIfTheUserLeft(session, binding, result);
        // The result event is emitted before completion so it reaches the stream; chat naming runs
        // only after the session is completed.
        session.emit(VisiChatEvent.data(RESULT_EVENT, resultPayload(binding, result)));
        session.complete(VisiChatEvent.complete());
        nameNewChat(binding, result, exchange, aiSettings, initiator);
    }

    /**
     * Graphic variant of finishWriterTurn. It stores the exchange the same way but neither emits
     * the result event nor completes the session, and returns the payload for the caller to send.
     * It returns empty for legacy history (appended only while active), for a blank answer, or
     * when runUnlessCancelled returns false.
     */
    public Optional<Map<String, Object>> finishStreamedGraphicTurn(
            RequestSession<VisiChatEvent> session,
            ResolvedChatHistory history,
            CompletedWriterExchange exchange,
            SystemAiSettingsResolvedDto aiSettings,
            LlmCallInitiator initiator) {
        if (history instanceof ResolvedChatHistory.Legacy legacy) {
            session.runIfActive(() -> legacyMemory.appendTurn(
                    legacy.username(), exchange.question(), exchange.answer()));
            return Optional.empty();
        }
        if (StringUtils.isBlank(exchange.answer())) {
            return Optional.empty();
        }
        WriterBinding binding = ((ResolvedChatHistory.Writer) history).binding();
        AtomicReference<CompletionResult> stored = new AtomicReference<>();
        if (!session.runUnlessCancelled(() -> stored.set(storeCompleted(binding, exchange, !session.isActive())))) {
            return Optional.empty();
        }
        CompletionResult result = stored.get();
        logIfTheUserLeft(session, binding, result);
        nameNewChat(binding, result, exchange, aiSettings, initiator);
        return Optional.of(resultPayload(binding, result));
    }

    /**
     * Returns the CompletionResult mapped by outcomeOf, which also records the metric and logs
     * failed or unknown outcomes.
     */
    private CompletionResult storeCompleted(
            WriterBinding binding, CompletedWriterExchange exchange, boolean clientLeft) {
        // A different store path is used once the client has disconnected.
        var stored = transactions.run(
                writeDeadlineMillis,
                budget -> clientLeft
                        ? store.completeAfterClientLeft(budget, binding, exchange)
                        : store.complete(budget, binding, exchange));
        return outcomeOf(binding, stored);
    }

    /**
     * Names a chat only when this answer was SAVED, the store reports the conversation as newly
     * created, and the identity has no promptTitle. For example, a later turn in an existing chat
     * has created false and is skipped.
     */
    private void nameNewChat(
            WriterBinding binding,
            CompletionResult result,
            CompletedWriterExchange exchange,
            SystemAiSettingsResolvedDto aiSettings,
            LlmCallInitiator initiator) {
        if (result.outcome() == StorageOutcome.SAVED
                && result.created()
                && binding.identity().promptTitle() == null) {
            titleService.nameFromFirstExchange(
                    binding.owner(), result.conversationId(),
                    exchange.question(), exchange.answer(), aiSettings, initiator);
        }
    }

    /**
     * Logs nothing while the session is still active. After the user has left, only SAVED and
     * SUPERSEDED are logged here; FAILED and UNKNOWN were already logged at error level in
     * outcomeOf.
     */
    private static void logIfTheUserLeft(
            RequestSession<VisiChatEvent> session, WriterBinding binding, CompletionResult result) {
        if (session.isActive()) {
            return;
        }
        if (result.outcome() == StorageOutcome.SAVED) {
            log.info(
                    "Visi answer saved after the user left: user={} conversation={}",
                    binding.owner().username(),
                    result.conversationId());
        } else if (result.outcome() == StorageOutcome.SUPERSEDED) {
            log.info(
                    "Visi answer finished after the user left, but a later question was already "
                            + "saved in that conversation, so it was not stored: user={} "
                            + "conversation={}",
                    binding.owner().username(),
                    result.conversationId());
        }
    }

    /**
     * COMPLETED keeps the store's own result. A FAILED status caused by
     * WriterConversationUnavailableException becomes unavailable(), without a conversation id. Any
     * other failure becomes failed with the binding's conversation id. UNKNOWN becomes unknown
     * with that id.
     */
    private CompletionResult outcomeOf(WriterBinding binding, WriterOperationResult<CompletionResult> stored) {
        CompletionResult result =
                switch (stored.status()) {
                    case COMPLETED -> stored.value();
                    case FAILED -> stored.failedBecause(WriterConversationUnavailableException.class)
                            ? CompletionResult.unavailable()
                            : CompletionResult.failed(binding.conversationId());
                    case UNKNOWN -> CompletionResult.unknown(binding.conversationId());
                };
        // One increment per stored answer, for example tag outcome=SAVED.
        meterRegistry.counter(STORAGE_METRIC, "outcome", result.outcome().name()).increment();
        if (result.outcome() == StorageOutcome.FAILED || result.outcome() == StorageOutcome.UNKNOWN) {
            log.error(
                    "Visi Writer could not store a completed answer (outcome {}, conversation {}): {}",
                    result.outcome(),
                    binding.conversationId(),
                    describe(stored));
        }
        return result;
    }

    private static Map<String, Object> resultPayload(WriterBinding binding, CompletionResult result) {
        // A LinkedHashMap keeps the keys in insertion order.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("version", RESULT_EVENT_VERSION);
        payload.put("conversationKey", binding.conversationKey().toString());
        payload.put("conversationId", result.conversationId());
        payload.put("turnSeq", result.turnSeq());
        payload.put("storage", result.outcome().name());
        // Only the UNAVAILABLE outcome adds errorCode and a user-facing message to the payload.
        if (result.outcome() == StorageOutcome.UNAVAILABLE) {
            payload.put("errorCode", "CONVERSATION_UNAVAILABLE");
            payload.put("message", "This chat is no longer available.");
        }
        return payload;
    }

    private static String effectiveQuestion(WriterExchange exchange) {
        List<ClarificationAnswer> answers = exchange.clarificationAnswers();
        return VisiUtil.appendClarifications(exchange.question(), answers);
    }

    private static String modelAnswer(WriterExchange exchange) {
        // defaultString turns a null answer into "" before markers are stripped.
        return VisiCitationRegistry.stripMarkers(StringUtils.defaultString(exchange.answer()));
    }

    /**
     * Gives "<status>" alone, or "<status> <failure message>" when a failure is present.
     */
    private static String describe(WriterOperationResult<?> result) {
        return result.status() + (result.failure() == null ? "" : " " + result.failure().getMessage());
    }
}
