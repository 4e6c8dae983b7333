/*
 * An immutable record of one finished Writer exchange, awaiting persistence. The compact
 * constructor swaps missing parts for shared empty defaults, so later code never null-checks
 * citations, sources, selection or clarification answers. The two factories fill only the fields
 * their kind of turn uses and let the constructor supply the rest.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.writer.dto.WriterSourceSelection;
import com.calvitra.visi.writer.dto.WriterStoredCitations;
import com.calvitra.visi.writer.dto.WriterStoredGraphic;
import com.calvitra.visi.writer.dto.WriterTurnSources;

import java.util.List;

/**
 * One completed, not-yet-persisted Writer chat exchange.
 *
 * <p>Carries the question/answer text plus stored-citation metadata, per-turn sources,
 * the source selection and an optional graphic. Missing citations, sources and selection
 * are replaced by their empty defaults; the graphic may stay {@code null}.
 */
public record CompletedWriterExchange(
        String question,
        String answer,
        List<ClarificationAnswer> clarificationAnswers,
        WriterStoredCitations citations,
        WriterTurnSources sources,
        WriterSourceSelection selection,
        WriterStoredGraphic graphic) {

    public CompletedWriterExchange {
        // List.copyOf makes a copy that callers cannot change afterwards, and it throws if any
        // element is null.
        clarificationAnswers = clarificationAnswers == null ? List.of() : List.copyOf(clarificationAnswers);
        citations = citations == null ? WriterStoredCitations.NONE : citations;
        sources = sources == null ? WriterTurnSources.NONE : sources;
        selection = selection == null ? WriterSourceSelection.EMPTY : selection;
    }

    /** An ungrounded turn: no artifact, no per-turn sources. */
    public static CompletedWriterExchange ungrounded(
            String question, String answer, List<ClarificationAnswer> clarificationAnswers) {
        // Passing null for citations, sources and selection yields NONE, NONE and EMPTY through
        // the constructor; the graphic stays null.
        return new CompletedWriterExchange(question, answer, clarificationAnswers, null, null, null, null);
    }

    /** A graphic turn: an optional graphic artifact plus per-turn source buckets. */
    public static CompletedWriterExchange graphicTurn(
            String question,
            String answer,
            List<ClarificationAnswer> clarificationAnswers,
            WriterStoredGraphic graphic,
            WriterTurnSources sources) {
        // Citations and selection fall back to their defaults here; a null sources argument
        // becomes WriterTurnSources.NONE.
        return new CompletedWriterExchange(question, answer, clarificationAnswers, null, sources, null, graphic);
    }
}
