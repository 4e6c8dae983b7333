package com.calvitra.rag.service;

import java.util.Optional;

/** Where this deployment's RAG service is and how many passages a similarity search returns. */
public interface RagApiServiceInterface {

	/** The RAG service's base URL, empty when RAG is not configured or switched off. */
	Optional<String> getRagEndpoint();

	/** The number of passages to ask the similarity search for. */
	Optional<Integer> getRetrievalSnippetCount();
}
