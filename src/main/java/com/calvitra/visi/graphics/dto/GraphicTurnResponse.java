/*
 * Immutable reply to one graphics turn, tagged by a kind string that says which payload component
 * is filled. Each static factory sets one kind and its payload and leaves every other component
 * null. withHistory then copies the result with the conversation history, summary and sources
 * added. Because of the NON_NULL Jackson inclusion, null components are dropped from the
 * serialized JSON, so each kind's JSON carries only its own fields.
 */
package com.calvitra.visi.graphics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.visi.dto.ClarificationBlock;
import com.calvitra.visi.graphics.model.GraphicDiagram;
import com.calvitra.visi.writer.dto.VisiWriterConversationDetail;

import java.util.List;
import java.util.Map;

/**
 * One turn's outcome.
 *
 * <ul>
 *   <li>{@code CLARIFICATION}: {@code block} carries the model's questions.</li>
 *   <li>{@code GRAPHIC}: {@code diagram} carries the graphic; {@code origin} is {@link #ORIGIN_NEW} or
 *       {@link #ORIGIN_UPDATED}.</li>
 *   <li>{@code MESSAGE}: {@code message} is the model's reply.</li>
 * </ul>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record GraphicTurnResponse(
        String kind,
        ClarificationBlock block,
        GraphicDiagram diagram,
        String origin,
        String message,
        Map<String, Object> history,
        String summary,
        List<VisiWriterConversationDetail.Source> sources) {

    /**
     * These kind values are written to the JSON kind field exactly as given.
     */
    public static final String KIND_CLARIFICATION = "CLARIFICATION";
    public static final String KIND_GRAPHIC = "GRAPHIC";
    public static final String KIND_MESSAGE = "MESSAGE";

    /** The graphic was created from scratch. */
    public static final String ORIGIN_NEW = "NEW";

    /** The graphic revises one that was already held. */
    public static final String ORIGIN_UPDATED = "UPDATED";

    /** The turn asked a clarifying block; it carries no graphic. */
    public static GraphicTurnResponse clarification(ClarificationBlock block) {
        return new GraphicTurnResponse(KIND_CLARIFICATION, block, null, null, null, null, null, null);
    }

    /** The turn produced a graphic with the given origin. */
    public static GraphicTurnResponse graphic(GraphicDiagram diagram, String origin) {
        // The origin is stored as passed, and nothing here checks that it is ORIGIN_NEW or
        // ORIGIN_UPDATED.
        return new GraphicTurnResponse(KIND_GRAPHIC, null, diagram, origin, null, null, null, null);
    }

    /** The turn produced no graphic and carries the model's reply. */
    public static GraphicTurnResponse message(String message) {
        return new GraphicTurnResponse(KIND_MESSAGE, null, null, null, message, null, null, null);
    }

    /**
     * Returns this turn with {@code history}, {@code summary} and {@code sources} attached; an empty
     * {@code sources} list is left out.
     */
    public GraphicTurnResponse withHistory(Map<String, Object> history, String summary, List<VisiWriterConversationDetail.Source> sources) {
        // sources must be non-null, because isEmpty is called on it directly. An empty list
        // becomes null so that NON_NULL omits the field, while history and summary pass through
        // even when they are null.
        return new GraphicTurnResponse(kind, block, diagram, origin, message, history, summary, sources.isEmpty() ? null : sources);
    }
}
