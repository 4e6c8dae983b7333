package com.calvitra.collection.event;

import com.calvitra.collection.domain.RagDocument;
import com.calvitra.workers.AsyncJobStore;

/** A local collection document whose stored content is to be indexed again. */
public record RagDocumentReindexEvent(
		String username,
		Integer workspaceUserId,
		AsyncJobStore asyncJobStore,
		RagDocument ragDocument,
		String collectionName,
		int collectionId,
		String documentFileName,
		String flowId) {
}
