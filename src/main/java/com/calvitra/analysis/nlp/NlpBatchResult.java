/*
 * Carries the outcome of a batch NLP call. The factory method covers the plain success case, and
 * callers that count whitelist hits or report failure use the canonical constructor directly.
 */
package com.calvitra.analysis.nlp;

import com.calvitra.analysis.nlp.model.NlpAnalysisResult;

import java.util.List;
import java.util.Map;

/**
 * The outcome of an NLP batch request: the per-paragraph annotations in input order, the aggregated
 * per-word whitelist hit counts, and whether the batch degraded (empty NLP annotations).
 *
 * @param results       the per-paragraph NLP annotations, in the requested (document) order
 * @param degraded      true when no successful response was obtained, so every result/count is empty
 * @param whitelistHits per-word occurrence counts of the readability whitelist words (empty when degraded)
 */
public record NlpBatchResult(List<NlpAnalysisResult> results, boolean degraded, Map<String, Integer> whitelistHits) {

    /**
     * A batch that completed successfully, with no whitelist hit counts.
     *
     * @param results the per-paragraph NLP annotations, in the requested (document) order
     * @return the (non-degraded) batch result
     */
    public static NlpBatchResult complete(List<NlpAnalysisResult> results) {
        // Map.of() gives an empty, unmodifiable map, so callers can read whitelistHits without a
        // null check but cannot add to it.
        return new NlpBatchResult(results, false, Map.of());
    }
}
