/*
 * A versioned list mapping each citation number to the source and chunk it came from.
 */
package com.calvitra.visi.writer.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Citation chunk identities stored beside a conversation turn: which chunk
 * each citation used, not its wording.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record WriterStoredCitations(int version, List<Chunk> citationChunks) {

    public static final WriterStoredCitations NONE = new WriterStoredCitations(1, List.of());

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Chunk(int citationNumber, String sourceRef, String chunkId) {}

    /**
     * A null list becomes empty and any other is copied as an unmodifiable list; a null chunk in
     * it throws NullPointerException.
     */
    public WriterStoredCitations {
        citationChunks = citationChunks == null ? List.of() : List.copyOf(citationChunks);
    }
}
