/*
 * Groups what is recorded about the writer at conversation time into one versioned record whose
 * null fields, nested ones included, are left out of the JSON.
 */
package com.calvitra.visi.writer.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Snapshot of the writer context captured for a conversation: the subject,
 * document and record names, location, and draft context.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record WriterSnapshot(int version, WriterSubject subject, String documentName, String recordName, Location location,
                             DraftContext draftContext) {

    /**
     * The snapshot version current builds write.
     */
    public static final int CURRENT_VERSION = 1;

    /**
     * editorView is the WriterEditorView enum, so it serializes by constant name.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Location(String area, String module, WriterEditorView editorView) {}

    /**
     * Ownership context of a not-yet-saved draft.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record DraftContext(String ownerType, Integer ownerId, WriterEditorView editorView) {}
}
