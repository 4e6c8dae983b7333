/*
 * Immutable record of three lists, with one shared constant for the case where there are no
 * sources.
 */
package com.calvitra.collection.domain;

import java.util.List;

/**
 * Resolved collection sources: the dataset {@link #hashes}, the {@link #documents} references,
 * and the {@link #unsearchableDocumentNames} of documents that cannot be searched.
 */
public record ResolvedCollectionSources(
        List<String> hashes,
        List<CollectionDocumentRef> documents,
        List<String> unsearchableDocumentNames) {

    /**
     * Built from List.of(), so its three lists are unmodifiable and callers cannot add to EMPTY's
     * lists.
     */
    public static final ResolvedCollectionSources EMPTY =
            new ResolvedCollectionSources(List.of(), List.of(), List.of());
}
