package com.calvitra.collection.domain;

/** Where a collection document's content comes from, stored by name in {@code rag_document.source}. */
public enum RagDocumentSource {
	LOCAL,
	SHAREPOINT
}
