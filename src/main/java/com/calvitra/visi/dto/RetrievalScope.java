package com.calvitra.visi.dto;

import java.util.List;

/** What one RAG retrieval may search: the workspace and the document hashes in scope. */
public record RetrievalScope(Integer workspaceId, List<String> documentIds) {
}
