package com.calvitra.collection.domain;

/** Where a collection document is in its upload and indexing, stored by name in {@code rag_document.status}. */
public enum RagDocumentStatusEnum {
	/** Its content is being uploaded in chunks. */
	UPLOADING,
	/** Its content is being replaced by a new upload. */
	REPLACING,
	/** Waits for the client to connect to the upload flow's event stream before it is fetched. */
	AWAITING_SSE,
	/** Sent to the RAG service, which is still indexing it. */
	PROCESSING,
	COMPLETED,
	FAILED
}
