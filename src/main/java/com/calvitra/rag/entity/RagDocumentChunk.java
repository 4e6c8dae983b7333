package com.calvitra.rag.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One passage returned by the RAG similarity search: its id, its text and the metadata the
 * service stored with it (the source document's id under {@code id}, its name, and so on).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RagDocumentChunk {
    private String id;
    private String text;
    private Map<String, Object> metadata;
}
