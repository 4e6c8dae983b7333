package com.calvitra.db;

import com.calvitra.analysisschema.entity.DocumentAnalysis;

import com.fasterxml.jackson.core.JsonProcessingException;

/** Loads a document's stored analysis (JSON) for the readers of its paragraphs and headings. */
public final class DocumentAnalysisLoader {

    private DocumentAnalysisLoader() {
    }

    /** A stored analysis: its JSON and, when it could be read, its parsed form (else null). */
    public record File(String json, DocumentAnalysis analysis) {
    }

    public static File getFile(String analysisJson) {
        if (analysisJson == null || analysisJson.isBlank()) {
            return new File(analysisJson, null);
        }
        try {
            return new File(analysisJson, DocumentAnalysis.mapRecordToDocumentAnalysis(analysisJson));
        } catch (JsonProcessingException e) {
            return new File(analysisJson, null);
        }
    }
}
