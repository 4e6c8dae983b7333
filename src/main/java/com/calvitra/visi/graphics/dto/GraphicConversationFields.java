/*
 * Mutable carrier for the conversation context that a graphic turn continues. Lombok's @Data
 * generates its getters, setters, equals, hashCode and toString, and it travels inside
 * GraphicTurnRequest.
 */
package com.calvitra.visi.graphics.dto;

import com.calvitra.visi.entity.VisiWriterChatFields;

import lombok.Data;

/**
 * The conversation carried in a {@link GraphicTurnRequest}: the graphic-specific
 * {@link VisiWriterChatFields} carrier.
 */
@Data
public class GraphicConversationFields implements VisiWriterChatFields {

    /** Which kind of entity the thread is about. */
    private String entityType;

    /** The entity the thread is about. */
    private Integer entityId;

    private String conversationKey;

    /** The persisted thread being continued. */
    private Integer conversationId;

    private String documentId;

    private String editorView;

    /** The thread title. */
    private String promptTitle;

    /**
     * This is boxed, so it is null when the caller leaves it out, and unboxing it without a null
     * check throws.
     */
    private Boolean promoteFromNew;
}
