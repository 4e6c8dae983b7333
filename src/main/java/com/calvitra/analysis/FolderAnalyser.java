/*
 * Analyses a list of files in order with DocumentAnalyser and gathers each file's result under its
 * filename. An exception from one file is logged and recorded as a failure, and the loop goes on
 * with the next file. The word and paragraph totals add up only the files that succeeded.
 */
package com.calvitra.analysis;

import com.calvitra.analysis.context.AnalysisContext;
import com.calvitra.analysis.model.DocumentAnalysisResult;
import com.calvitra.analysis.model.FolderAnalysisResult;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Analyses a set of files one after another with the document analyser. A file that fails is
 * recorded with its reason and the others are still analysed.
 */
@Slf4j
@RequiredArgsConstructor
public class FolderAnalyser {

    private final DocumentAnalyser documentAnalyser;

    public FolderAnalysisResult analyse(List<File> files, List<String> filenames, AnalysisContext context) {
        Map<String, DocumentAnalysisResult> results = new LinkedHashMap<>();
        Map<String, String> failures = new LinkedHashMap<>();
        int words = 0;
        int paragraphs = 0;
        for (int i = 0; i < files.size(); i++) {
            // The filenames are matched to the files by position; when the list is shorter, the
            // file's own name is used. A repeated filename overwrites the earlier map entry, but
            // both files still count towards the totals.
            String filename = i < filenames.size() ? filenames.get(i) : files.get(i).getName();
            try {
                DocumentAnalysisResult result = documentAnalyser.analyse(files.get(i), filename, context);
                results.put(filename, result);
                words += result.getWordCount();
                paragraphs += result.getParagraphCount();
            } catch (Exception e) {
                log.warn("Analysis of {} failed: {}", filename, e.getMessage());
                // The stored reason is the exception's message, which can be null.
                failures.put(filename, e.getMessage());
            }
        }
        return FolderAnalysisResult.builder()
                .documentResults(results)
                .failures(failures)
                .wordCount(words)
                .paragraphCount(paragraphs)
                .build();
    }
}
