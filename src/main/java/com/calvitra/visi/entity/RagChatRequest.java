/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for this chat request.
 * Beyond the fields shared through VisiWriterChatFields, it also carries lists of document and
 * collection IDs.
 */
package com.calvitra.visi.entity;

import com.calvitra.visi.dto.ClarificationAnswer;

import java.util.List;

import lombok.Data;

@Data
public class RagChatRequest implements VisiWriterChatFields {
    private String userPrompt;
    private String selectedText;
    private List<String> documentIds;
    private List<Integer> collectionIds;
    private List<ClarificationAnswer> clarificationAnswers;
    private String entityType;
    private Integer entityId;
    private String conversationKey;
    private Integer conversationId;
    private String documentId;
    private String editorView;
    private String promptTitle;
    /**
     * Boxed, so it can be null; the two primitive flags below default to false instead.
     */
    private Boolean promoteFromNew;
    private boolean detectGraphic;
    private boolean hasCurrentGraphic;
}
