/*
 * Keeps two separate tallies, one for document-dictionary results and one for folder-dictionary
 * results, and feeds both through the same accumulate routine. The getters return the maps held in
 * the fields, so a caller holding a map sees later additions.
 */
package com.calvitra.analysis.stats;

import com.calvitra.analysis.dictionary.DictionaryAnalysisResult;
import com.calvitra.analysis.dictionary.DictionaryTermMatch;
import com.calvitra.dictionary.dto.DictionaryTerm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Totals the dictionary matches of a document: how often each term was hit (in first-hit order)
 * and the hit count, where each hit counts with its term's multiplier.
 */
public class DictionaryTermAggregator {

    private final Map<DictionaryTerm, Integer> documentTermFrequency = new LinkedHashMap<>();
    private final Map<DictionaryTerm, Integer> folderTermFrequency = new LinkedHashMap<>();
    /**
     * This is a weighted sum. A term with multiplier 3 adds 3 per match, and a multiplier of 0 or
     * below still adds 1.
     */
    private int documentTermHitCount;
    private int folderTermHitCount;

    public void accumulateDocumentDictionary(DictionaryAnalysisResult result) {
        documentTermHitCount += accumulate(result, documentTermFrequency);
    }

    public void accumulateFolderDictionary(DictionaryAnalysisResult result) {
        folderTermHitCount += accumulate(result, folderTermFrequency);
    }

    /**
     * Returns the weighted hits of one result and raises each term's plain count in the given map.
     * A null result or a null match list adds nothing, and matches without a term are skipped.
     */
    private static int accumulate(DictionaryAnalysisResult result, Map<DictionaryTerm, Integer> frequency) {
        if (result == null || result.getMatches() == null) {
            return 0;
        }
        int hits = 0;
        for (DictionaryTermMatch match : result.getMatches()) {
            if (match.getTerm() == null) {
                continue;
            }
            // Counts each match once whatever its multiplier. Keys follow DictionaryTerm equality,
            // so equal terms share one entry.
            frequency.merge(match.getTerm(), 1, Integer::sum);
            // Example: two matches of a term with multiplier 2 give a frequency of 2 but add 4
            // hits.
            hits += Math.max(1, match.getTerm().termMultiplier);
        }
        return hits;
    }

    public Map<DictionaryTerm, Integer> getDocumentTermFrequency() {
        return documentTermFrequency;
    }

    public Map<DictionaryTerm, Integer> getFolderTermFrequency() {
        return folderTermFrequency;
    }

    public int getDocumentTermHitCount() {
        return documentTermHitCount;
    }

    public int getFolderTermHitCount() {
        return folderTermHitCount;
    }
}
