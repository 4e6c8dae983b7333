package com.calvitra.visi.writer.dto;

import com.calvitra.documentstore.db.enums.DocumentEntityType;

/**
 * Reference to a Writer document: its owner, document id, and editor view.
 */
public record WriterDocumentRef(
        DocumentEntityType ownerType, int ownerId, String documentId, WriterEditorView editorView) {
}
