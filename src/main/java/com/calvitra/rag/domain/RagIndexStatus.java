package com.calvitra.rag.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The RAG service's index status of one document, as returned by the status-list call. A document
 * neither indexed nor failed is still being processed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RagIndexStatus(
        @JsonProperty("docId") String docId,
        @JsonProperty("indexed") boolean indexed,
        @JsonProperty("failed") boolean failed,
        @JsonProperty("errorMessage") String errorMessage) {

    public boolean isIndexed() {
        return indexed;
    }

    public boolean isFailed() {
        return failed;
    }
}
