/*
 * Common getters that let code read conversation and editor context from either chat request type.
 */
package com.calvitra.visi.entity;

public interface VisiWriterChatFields {
    String getEntityType();
    Integer getEntityId();
    String getConversationKey();
    Integer getConversationId();
    String getDocumentId();
    String getEditorView();
    String getPromptTitle();
    Boolean getPromoteFromNew();
}
