/*
 * Carries the fields a bind request supplies and exposes them through VisiWriterChatFields, so the
 * request can be passed wherever that interface is expected. The conversation id and prompt title
 * are always null, which leaves the conversation key as the only way to identify the chat.
 * getPromoteFromNew always answers Boolean.TRUE for every binding.
 */
package com.calvitra.visi.writer.dto;

import com.calvitra.visi.entity.VisiWriterChatFields;

/**
 * Request to bind a chat, by its conversation key, to the saved document
 * identity it now belongs to.
 */
public record VisiConversationBindRequest(String conversationKey,
                                          String entityType,
                                          Integer entityId,
                                          String documentId,
                                          String editorView) implements VisiWriterChatFields {

    @Override
    public String getEntityType() {
        return entityType;
    }

    @Override
    public Integer getEntityId() {
        return entityId;
    }

    @Override
    public String getConversationKey() {
        return conversationKey;
    }

    @Override
    public Integer getConversationId() {
        return null;
    }

    @Override
    public String getDocumentId() {
        return documentId;
    }

    @Override
    public String getEditorView() {
        return editorView;
    }

    @Override
    public String getPromptTitle() {
        return null;
    }

    @Override
    public Boolean getPromoteFromNew() {
        return Boolean.TRUE;
    }
}
