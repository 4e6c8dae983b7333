/*
 * A versioned list of the documents and collections chosen as sources, always holding non-null,
 * unmodifiable lists.
 */
package com.calvitra.visi.writer.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The document and collection sources selected for a conversation.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record WriterSourceSelection(int version, List<Document> documents, List<Collection> collections) {

    public static final WriterSourceSelection EMPTY = new WriterSourceSelection(1, List.of(), List.of());

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Document(Integer documentId, String lastKnownHash, String label) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Collection(Integer collectionId, String label) {}

    /**
     * Null lists become empty ones and others are copied with List.copyOf, so later changes to the
     * caller's list do not show here, and a null element throws NullPointerException.
     */
    public WriterSourceSelection {
        documents = documents == null ? List.of() : List.copyOf(documents);
        collections = collections == null ? List.of() : List.copyOf(collections);
    }
}
