/*
 * Names a new conversation off the caller's thread on the visiTaskExecutor. A missing AI settings
 * object stops it early. The question is shortened and sent with the answer to the shared title
 * generator. A non-null title is stored through the history transactions under the configured
 * deadline with a name-if-unnamed call, and every failure ends in a log line rather than an
 * exception.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.visi.conversation.service.VisiConversationTitleService;
import com.calvitra.visi.service.VisiLlmUsage;
import com.calvitra.visi.writer.dto.WriterOwner;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/** Names a fresh Visi Writer conversation from its first exchange, asynchronously. */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiWriterTitleService {

    /** Longest part of the question passed to title generation. */
    static final int MAX_QUESTION_CHARS = 500;

    /**
     * Generates the title text; a null return means nothing is stored.
     */
    private final VisiConversationTitleService titleService;
    private final WriterHistoryTransactions transactions;
    private final VisiWriterConversationStore store;

    /**
     * Same deadline property and default as the history service, so naming and user mutations
     * share a time budget.
     */
    @Value("${vt.visi.writer-history.operation-deadline-ms:2000}")
    private long operationDeadlineMillis;

    /**
     * Generates a title and stores it only if the conversation is still unnamed. Failures are
     * logged and otherwise ignored; without AI settings the conversation stays unnamed.
     */
    @Async("visiTaskExecutor")
    public void nameFromFirstExchange(
            final WriterOwner owner,
            final int conversationId,
            final String question,
            final String answer,
            final SystemAiSettingsResolvedDto aiSettings,
            final LlmCallInitiator initiator) {
        // Returns before any LLM call, leaving the conversation unnamed.
        if (aiSettings == null) {
            log.warn("Could not name Visi Writer conversation {}: no Visi Chat provider", conversationId);
            return;
        }
        try {
            // abbreviate keeps questions up to 500 characters unchanged and cuts longer ones to
            // 500 characters ending in "..."; a null question stays null.
            final String title = titleService.generateTitle(
                    StringUtils.abbreviate(question, MAX_QUESTION_CHARS),
                    answer,
                    aiSettings,
                    VisiLlmUsage.chatTitle(initiator));
            if (title == null) return;
            final WriterOperationResult<Boolean> named = transactions.run(
                    operationDeadlineMillis, budget -> store.nameIfUnnamed(budget, owner, conversationId, title));
            // Covers a timeout or failure of the store step; the run itself did not throw, so this
            // is logged separately from the catch below.
            if (named.status() != WriterOperationResult.Status.COMPLETED) {
                log.warn("Could not store the generated name of Visi Writer conversation {}", conversationId);
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and the exception goes no further
            // up the async call.
            log.warn("Could not name Visi Writer conversation {}: {}", conversationId, e.getMessage());
        }
    }
}
