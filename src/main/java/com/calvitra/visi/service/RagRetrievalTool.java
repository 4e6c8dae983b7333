package com.calvitra.visi.service;

import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.rag.service.RagApiService;
import com.calvitra.visi.exception.RagRetrievalException;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The semantic retrieval tool: one similarity search against the RAG service over the documents in
 * scope. Any failure of the search becomes a {@link RagRetrievalException} carrying its cause.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RagRetrievalTool {

    private final RagApiService ragApiService;

    /** The passages most similar to {@code query}; empty for a blank query or no documents. */
    List<RagDocumentChunk> retrieve(String query, List<String> documentIds) {
        if (StringUtils.isBlank(query) || documentIds == null || documentIds.isEmpty()) {
            return List.of();
        }
        try {
            List<RagDocumentChunk> chunks = ragApiService.getSimilaritySearch(query, documentIds);
            return chunks == null ? List.of() : chunks;
        } catch (Exception e) {
            throw new RagRetrievalException("Document search failed: " + e.getMessage(), e);
        }
    }
}
