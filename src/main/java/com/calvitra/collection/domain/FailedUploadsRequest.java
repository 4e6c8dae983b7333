package com.calvitra.collection.domain;

import java.util.List;

/**
 * Selects RAG documents of a collection whose uploads failed.
 */
public record FailedUploadsRequest(int collectionId, List<Integer> ragDocumentIds) {}
