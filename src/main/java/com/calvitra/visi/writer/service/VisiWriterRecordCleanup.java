/*
 * Deletes a record's bind intents, then its chats, building two JSON match values from the
 * record's type literal and id: the page parameters of a subject for that record, and a
 * draftContext object pointing to it. The repository's deletion count is returned.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.visi.writer.dto.WriterSnapshot;
import com.calvitra.visi.writer.dto.WriterSubject;
import com.calvitra.visi.writer.repository.VisiWriterConversationRepository;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Removes the Visi Writer conversations of a deleted record, both those on the saved record and
 * those whose draft context points to it.
 */
@Component
@RequiredArgsConstructor
public class VisiWriterRecordCleanup {

    /**
     * Top-level key under which the draft-context match value is nested, matching how a draft
     * chat's snapshot is serialized.
     */
    private static final String DRAFT_CONTEXT = "draftContext";

    private final VisiWriterConversationRepository conversations;
    private final WriterJson json;

    /** Removes every chat the workspace holds on the deleted record; returns the repository's count. */
    public int deleteForRecord(final int workspaceId, final DocumentEntityType ownerType, final int ownerId) {
        // The entity type's literal is used in both match values, so they carry the same type text
        // as stored subjects and draft contexts.
        final String type = ownerType.getLiteral();
        // Pending bind intents for the record are removed as well.
        conversations.deleteBindIntentsForRecord(workspaceId, ownerType, ownerId);
        // The returned count comes from the chat deletion alone and does not include removed bind
        // intents.
        return conversations.deleteForRecord(
                workspaceId,
                json.write(new WriterSubject(type, ownerId, null).pageParams()),
                json.write(Map.of(DRAFT_CONTEXT, new WriterSnapshot.DraftContext(type, ownerId, null))));
    }
}
