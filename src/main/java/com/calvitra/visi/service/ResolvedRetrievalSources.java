/*
 * Immutable carrier for the sources resolved for one turn, handed between retrieval steps as a
 * single value.
 */
package com.calvitra.visi.service;

import com.calvitra.collection.domain.ResolvedCollectionSources;
import com.calvitra.visi.dto.CitationSource;
import com.calvitra.visi.repository.VisiDocumentRepository;

import java.util.List;
import java.util.Map;

/**
 * The context sources resolved for a turn: the document ids and hashes, citation sources by hash, the
 * collection sources and the attached documents.
 */
public record ResolvedRetrievalSources(
        List<String> allIds,
        List<String> documentHashes,
        boolean hasMixedSources,
        Map<String, CitationSource> sourcesByHash,
        ResolvedCollectionSources collectionSources,
        List<VisiDocumentRepository.ReferencedDocument> attachedDocuments
) {
    /**
     * Gives every component an empty, non-null value and hasMixedSources false, so callers with
     * nothing resolved need no null checks; List.of and Map.of values cannot be modified.
     */
    public static final ResolvedRetrievalSources EMPTY =
            new ResolvedRetrievalSources(List.of(), List.of(), false, Map.of(), ResolvedCollectionSources.EMPTY, List.of());
}
