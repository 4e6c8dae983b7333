/*
 * Keeps an in-memory history of recent prompt/response pairs for each user, in a concurrent map of
 * deques. Each deque is locked on itself for appends and reads, so a reader copies a consistent
 * set of turns. Nothing is persisted, and clear drops a user's whole history at once.
 */
package com.calvitra.visi.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class VisiChatMemoryService {

    /**
     * The eleventh append for a user evicts the oldest turn, leaving ten.
     */
    static final int MAX_TURNS_PER_USER = 10;

    private final Map<String, Deque<Turn>> conversations = new ConcurrentHashMap<>();

    public List<Message> getHistoryMessages(String username) {
        Deque<Turn> turns = conversations.get(username);
        if (turns == null) {
            return List.of();
        }
        // The size read before taking the lock only sizes the list; the copy itself happens under
        // the lock.
        List<Message> messages = new ArrayList<>(turns.size() * 2);
        synchronized (turns) {
            for (Turn turn : turns) {
                messages.add(new UserMessage(turn.userPrompt()));
                messages.add(new AssistantMessage(turn.assistantResponse()));
            }
        }
        return messages;
    }

    public String getHistoryAsText(String username) {
        Deque<Turn> turns = conversations.get(username);
        if (turns == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        synchronized (turns) {
            for (Turn turn : turns) {
                sb.append("User: ").append(turn.userPrompt()).append('\n');
                sb.append("Assistant: ").append(turn.assistantResponse()).append('\n');
            }
        }
        return sb.toString();
    }

    public void appendTurn(String username, String userPrompt, String assistantResponse) {
        // A blank username, prompt or response is ignored silently, so a turn is never stored
        // half-filled.
        if (StringUtils.isBlank(username) || StringUtils.isBlank(userPrompt)
                || StringUtils.isBlank(assistantResponse)) {
            return;
        }

        // computeIfAbsent creates one deque per user atomically, so concurrent first appends share
        // the same deque.
        Deque<Turn> turns = conversations.computeIfAbsent(username, k -> new ArrayDeque<>());
        synchronized (turns) {
            turns.addLast(new Turn(userPrompt, assistantResponse));
            // Keep only the most recent turns per user.
            while (turns.size() > MAX_TURNS_PER_USER) {
                turns.removeFirst();
            }
        }
        log.debug("Visi chat memory: appended turn for user='{}' (total turns={})", username, turns.size());
    }

    public void clear(String username) {
        // Removes the map entry; a reader already holding the old deque can still finish iterating
        // it.
        conversations.remove(username);
    }

    private record Turn(String userPrompt, String assistantResponse) {
    }
}
