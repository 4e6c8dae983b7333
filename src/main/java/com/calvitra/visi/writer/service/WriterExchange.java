/*
 * Holds one Writer question-and-answer turn.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.visi.dto.ClarificationAnswer;

import java.util.List;

/**
 * One prompt, its answer, and the clarification answers that went with it.
 */
public record WriterExchange(String question, String answer, List<ClarificationAnswer> clarificationAnswers) {

    public WriterExchange {
        // Null becomes an empty list; otherwise an unmodifiable copy is kept, which rejects null
        // elements.
        clarificationAnswers = clarificationAnswers == null ? List.of() : List.copyOf(clarificationAnswers);
    }
}
