package com.calvitra.analysis.model;

import com.calvitra.analysis.dictionary.DictionaryAnalysisResult;
import com.calvitra.analysis.nlp.model.NlpAnalysisResult;

import lombok.Builder;
import lombok.Getter;

/**
 * The analysis of one paragraph: its original and sanitised text, the NLP annotations (null when
 * NLP did not run) and the matches against the document and folder dictionaries (null when not
 * run). An empty result marks a paragraph the sanitiser filtered out.
 */
@Getter
@Builder
public class ParagraphAnalysisResult {

    private final String originalText;
    private final String sanitizedText;
    private final NlpAnalysisResult nlpResult;
    private final DictionaryAnalysisResult documentDictionaryResult;
    private final DictionaryAnalysisResult folderDictionaryResult;
    private final boolean empty;

    /** The result of a paragraph with nothing to analyse. */
    public static ParagraphAnalysisResult empty(String originalText) {
        return ParagraphAnalysisResult.builder().originalText(originalText).empty(true).build();
    }
}
