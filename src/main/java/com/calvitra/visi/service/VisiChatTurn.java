/*
 * Carries the inputs of one chat turn together with its timer. The compact constructor turns null
 * answers, selection and timer into an empty list, the EMPTY selection and the detached no-op
 * timer, so downstream code can use them without null checks.
 */
package com.calvitra.visi.service;

import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.writer.dto.WriterSourceSelection;
import com.calvitra.visi.writer.service.ResolvedChatHistory;

import java.util.List;

public record VisiChatTurn(
        ResolvedChatHistory history,
        String originalUserPrompt,
        List<ClarificationAnswer> clarificationAnswers,
        WriterSourceSelection selection,
        VisiChatTimer timer
) {
    public VisiChatTurn {
        // List.copyOf takes an unmodifiable copy and rejects null elements, so later changes to
        // the caller's list do not reach the turn.
        clarificationAnswers = clarificationAnswers == null ? List.of() : List.copyOf(clarificationAnswers);
        selection = selection == null ? WriterSourceSelection.EMPTY : selection;
        timer = timer == null ? VisiChatTimer.detached() : timer;
    }

    public VisiChatTurn(
            ResolvedChatHistory history,
            String originalUserPrompt,
            List<ClarificationAnswer> clarificationAnswers,
            WriterSourceSelection selection
    ) {
        // For callers that do not time the turn; every timer call on it records nothing.
        this(history, originalUserPrompt, clarificationAnswers, selection, VisiChatTimer.detached());
    }
}
