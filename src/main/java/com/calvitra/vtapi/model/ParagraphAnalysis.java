/*
 * Holds one paragraph's readability stats and its highlighted issues. A second constructor fills
 * proofingIssues with an empty list for callers that have none. Jackson ignores unknown properties
 * when it reads this record.
 */
package com.calvitra.vtapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Per-paragraph scan results.
 *
 * @param id the paragraph's vendor identifier; {@code 0} when none was assigned
 * @param watchwords watchword hits inside this paragraph; empty when none were found
 * @param proofingIssues spell/grammar issues inside this paragraph; empty when there are none
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ParagraphAnalysis(
        long id,
        String text,
        boolean readable,
        SentenceStats stats,
        int index,
        int counter,
        List<LongWord> longWords,
        List<LongSentence> longSentences,
        List<LongSentence> veryLongSentences,
        List<PassiveSentence> passives,
        List<Adverb> adverbs,
        List<HiddenVerb> hiddenVerbs,
        List<WatchwordHit> watchwords,
        List<ProofingIssue> proofingIssues) {

    /**
     * Compatibility constructor for a paragraph with no proofing issues.
     *
     * @param id the paragraph's vendor identifier; {@code 0} when none was assigned
     */
    public ParagraphAnalysis(long id, String text, boolean readable, SentenceStats stats,
            int index, int counter,
            List<LongWord> longWords, List<LongSentence> longSentences,
            List<LongSentence> veryLongSentences, List<PassiveSentence> passives,
            List<Adverb> adverbs, List<HiddenVerb> hiddenVerbs, List<WatchwordHit> watchwords) {
        // Delegates with List.of(), so proofingIssues is never null on this path. The other lists
        // are stored as passed, because the record does no null normalization of its own.
        this(id, text, readable, stats, index, counter, longWords, longSentences,
                veryLongSentences, passives, adverbs, hiddenVerbs, watchwords, List.of());
    }
}
