/*
 * Holds the same fields as RagChatRequest except documentIds and collectionIds. Lombok @Data
 * supplies the getters that satisfy VisiWriterChatFields.
 */
package com.calvitra.visi.entity;

import com.calvitra.visi.dto.ClarificationAnswer;

import java.util.List;

import lombok.Data;

@Data
public class VisiChatRequest implements VisiWriterChatFields {
    private String userPrompt;
    private String selectedText;
    private List<ClarificationAnswer> clarificationAnswers;
    private String entityType;
    private Integer entityId;
    private String conversationKey;
    private Integer conversationId;
    private String documentId;
    private String editorView;
    private String promptTitle;
    private Boolean promoteFromNew;
    /**
     * Primitive flags default to false when unset, and they are not part of the shared interface.
     */
    private boolean detectGraphic;
    private boolean hasCurrentGraphic;
}
