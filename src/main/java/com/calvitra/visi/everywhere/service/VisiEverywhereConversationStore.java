package com.calvitra.visi.everywhere.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.visi.conversation.dto.VisiConversationExchange;
import com.calvitra.visi.conversation.service.VisiConversationService;
import com.calvitra.visi.conversation.service.VisiConversationTitleService;
import com.calvitra.visi.everywhere.dto.VisiCitationRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.stereotype.Component;

/**
 * Reads and writes the persisted history of a Visi widget conversation.
 */
@Component
@AllArgsConstructor
@Slf4j
public class VisiEverywhereConversationStore {

    /* Sequence number of a conversation's first stored turn, the one the conversation is named from. */
    private static final int FIRST_TURN = 1;
    private final VisiConversationService conversationService;
    private final VisiConversationTitleService titleService;
    private final ObjectMapper objectMapper;

    private String asJson(Map<String, Object> citations) {
        // Null citations are stored as null without serialising.
        if (citations == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(citations);
        } catch (Exception e) {
            // A serialisation failure is logged and returns null, so the turn is still stored,
            // just without its citations.
            log.warn("Visi Everywhere could not store the citations for a turn: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The stored exchanges to send the model as prior conversation, as user and assistant messages.
     * Citation markers are stripped from the answers first so the model is never shown the widget's
     * own render syntax as prior prose.
     */
    public List<Message> historyMessages(Integer conversationId) {
        if (conversationId == null) {
            // Without a conversation there is no history, and the service is not called.
            return List.of();
        }
        List<VisiConversationExchange> exchanges = conversationService.historyWindow(conversationId);
        // Sized for two messages per exchange, the most this loop adds.
        List<Message> messages = new ArrayList<>(exchanges.size() * 2);
        for (VisiConversationExchange exchange : exchanges) {
            /* An answer that strips to nothing is not replayed, nor is its question. */
            if (isEmptyAnswer(exchange.answer())) {
                continue;
            }
            messages.add(new UserMessage(exchange.question()));
            /* Replay the answer as prose, without the citation markers around it. */
            messages.add(new AssistantMessage(VisiQuotes.withStandIns(
                    VisiCitationRegistry.stripMarkers(exchange.answer()))));
        }
        return messages;
    }

    /**
     * Persist one completed turn, then name the conversation from its first exchange.
     *
     * <p>Nothing is stored without a conversation, with a blank prompt, or with an answer that strips
     * to nothing.
     */
    public void appendTurn(Integer conversationId,
                           Integer clearRevision,
                           String userPrompt,
                           String assistantResponse,
                           Map<String, Object> citations,
                           SystemAiSettingsResolvedDto aiSettings,
                           LlmCallInitiator initiator) {
        if (conversationId == null || StringUtils.isBlank(userPrompt) || isEmptyAnswer(assistantResponse)) {
            return;
        }
        // The service assigns the sequence number, which may be null, and clearRevision is passed
        // through untouched.
        Integer seq = conversationService.appendTurn(conversationId, clearRevision, userPrompt, assistantResponse,
                asJson(citations));
        log.debug("Visi Everywhere stored turn {} in conversation {}", seq, conversationId);
        // The null check comes before the comparison because unboxing a null Integer would throw;
        // only sequence 1 names the conversation.
        if (seq != null && seq == FIRST_TURN) {
            // The title service gets the answer cleaned the same way as replayed history.
            titleService.nameFromFirstExchange(conversationId, clearRevision, userPrompt,
                    VisiQuotes.withStandIns(VisiCitationRegistry.stripMarkers(assistantResponse)),
                    aiSettings, initiator);
        }
    }

    /** An answer is empty when the widget's own citation markup strips to nothing. */
    static boolean isEmptyAnswer(String answer) {
        // Blank after stripping covers an answer made up only of citation markup or whitespace.
        return StringUtils.isBlank(VisiCitationRegistry.stripMarkers(answer));
    }
}
