package com.calvitra.visi.dto;

import com.calvitra.rag.entity.RagDocumentChunk;

import java.util.List;
import java.util.Map;

/**
 * What the answer step of a RAG turn needs besides the prompt: the chunks in prompt order, whether
 * collections and attached documents were mixed, and each source by document hash for citations.
 */
public record RagSynthesisContext(
        List<RagDocumentChunk> chunks,
        boolean hasMixedSources,
        Map<String, CitationSource> sourcesByHash) {
}
