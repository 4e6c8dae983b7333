/*
 * Immutable record of everything one graphics turn sends: the typed prompt, the highlighted text,
 * the clarification picks, the diagram being revised, the ids of attached sources and the
 * conversation context. The shorter constructors fill the trailing components with null, so every
 * optional component may be null and consumers must test it before use.
 */
package com.calvitra.visi.graphics.dto;

import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.graphics.model.GraphicDiagram;

import java.util.List;

/**
 * One graphics turn: a fresh ask, or the next round of the current ask.
 *
 * <p>{@code prompt} is what the author typed; {@code editorSelection} is text highlighted in the
 * draft. After a clarification turn, {@code clarificationAnswers} carries the picks, sent alongside
 * the original {@code prompt} and {@code editorSelection}. {@code currentDiagram} is the graphic being
 * revised, or {@code null} when there is none.
 *
 * <p>{@code documentIds} and {@code collectionIds} are the optional documents and collections attached
 * to this turn as sources. Both may be {@code null} or empty.
 *
 * <p>{@code conversation} carries the conversation the turn continues.
 */
public record GraphicTurnRequest(
        String prompt,
        String editorSelection,
        List<ClarificationAnswer> clarificationAnswers,
        GraphicDiagram currentDiagram,
        List<String> documentIds,
        List<Integer> collectionIds,
        GraphicConversationFields conversation) {

    /** A graphic turn without source attachments or conversation. */
    public GraphicTurnRequest(String prompt, String editorSelection, List<ClarificationAnswer> clarificationAnswers, GraphicDiagram currentDiagram) {
        // Absent sources and conversation are passed as null rather than as empty lists, so
        // readers must null-check them, as hasAttachedSources does.
        this(prompt, editorSelection, clarificationAnswers, currentDiagram, null, null, null);
    }

    /** A graphic turn with document/collection attachments but no conversation. */
    public GraphicTurnRequest(String prompt, String editorSelection, List<ClarificationAnswer> clarificationAnswers, GraphicDiagram currentDiagram, List<String> documentIds, List<Integer> collectionIds) {
        // The conversation stays null, so a turn that continues a thread must be built with the
        // canonical constructor.
        this(prompt, editorSelection, clarificationAnswers, currentDiagram, documentIds, collectionIds, null);
    }

    /** True when the turn attached at least one document or collection. */
    public boolean hasAttachedSources() {
        // Null and empty lists both count as no sources. For example, an empty documentIds with
        // collectionIds [7] gives true, and two nulls give false.
        return (documentIds != null && !documentIds.isEmpty()) || (collectionIds != null && !collectionIds.isEmpty());
    }
}
