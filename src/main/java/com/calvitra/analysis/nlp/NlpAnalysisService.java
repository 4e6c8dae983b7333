/*
 * Defines NLP analysis of sanitized text, either one fragment at a time or as an ordered batch.
 * The default batch method ignores the request context, never reports a degraded result and leaves
 * whitelist hit counts empty.
 */
package com.calvitra.analysis.nlp;

import com.calvitra.analysis.nlp.model.NlpAnalysisResult;

import java.util.List;

/**
 * Produces NLP analysis (sentences, passive voice, hidden verbs, noun chunks).
 */
public interface NlpAnalysisService {

    /**
     * Analyse a single sanitized text fragment.
     *
     * @param sanitizedText the sanitized text fragment
     * @return the analysis result
     */
    NlpAnalysisResult analyseText(String sanitizedText);

    /**
     * Analyse a batch of sanitized text fragments, returned in input order. Defaults to calling
     * {@link #analyseText(String)} for each text and returning the results as a completed batch.
     *
     * @param sanitizedTexts sanitized text fragments, in document order
     * @param request        the context for the request
     * @return the batch result
     */
    default NlpBatchResult analyseTexts(List<String> sanitizedTexts, NlpRequest request) {
        // Results match the inputs one to one in the same order; an empty input list gives an
        // empty completed batch.
        return NlpBatchResult.complete(sanitizedTexts.stream().map(this::analyseText).toList());
    }
}
