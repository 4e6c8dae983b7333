package com.calvitra.collection.domain;

/** A document with the workspace and owner of the collection it belongs to. */
public record RagDocumentWithWorkspace(RagDocument document, int workspaceId, String username) {
}
