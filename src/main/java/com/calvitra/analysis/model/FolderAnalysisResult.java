package com.calvitra.analysis.model;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * The analysis of a set of files: one result per file that could be analysed, keyed by file name,
 * and the names of the files that failed with the reason.
 */
@Getter
@Builder
public class FolderAnalysisResult {

    private final Map<String, DocumentAnalysisResult> documentResults;
    private final Map<String, String> failures;
    private final int wordCount;
    private final int paragraphCount;

    public List<String> getAnalysedFilenames() {
        return List.copyOf(documentResults.keySet());
    }
}
