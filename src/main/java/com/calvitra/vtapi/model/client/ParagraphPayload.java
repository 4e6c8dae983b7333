/*
 * Holds one paragraph of a deserialized scan result as an immutable record, and Jackson skips any
 * JSON property that has no matching component. The paragraph's statistics sit in a
 * SentenceStatsPayload, and its finding lists sit beside them, from long words through watchwords
 * and proofing issues. ScanResultPayload carries a list of these records. The second constructor
 * fills every component except proofingIssues.
 */
package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvitra.vtapi.model.ProofingIssue;

import java.util.List;

/**
 * Library-owned mirror of one paragraph block in the upstream result. {@link #longSentences()} holds the long
 * sentences and {@link #veryLongSentences()} the very-long ones. Field names mirror upstream JSON verbatim.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ParagraphPayload(
        Long id,
        String text,
        Boolean isReadable,
        SentenceStatsPayload stats,
        Integer paragraphIndex,
        Integer paragraphCounter,
        List<LongWordPayload> longWords,
        List<LongSentencePayload> longSentences,
        List<LongSentencePayload> veryLongSentences,
        List<PassivePayload> passives,
        List<AdverbPayload> adverbs,
        List<HiddenVerbPayload> hiddenVerbs,
        List<WatchwordHitPayload> watchwords,
        List<ProofingIssue> proofingIssues
) {
    /** Convenience constructor without proofing issues. */
    public ParagraphPayload(Long id, String text, Boolean isReadable, SentenceStatsPayload stats, Integer paragraphIndex,
            Integer paragraphCounter, List<LongWordPayload> longWords, List<LongSentencePayload> longSentences,
            List<LongSentencePayload> veryLongSentences, List<PassivePayload> passives, List<AdverbPayload> adverbs,
            List<HiddenVerbPayload> hiddenVerbs, List<WatchwordHitPayload> watchwords) {
        // Delegates to the canonical constructor with proofingIssues set to null, not an empty
        // list, so code reading a paragraph built this way must handle a missing list.
        this(id, text, isReadable, stats, paragraphIndex, paragraphCounter, longWords, longSentences, veryLongSentences,
                passives, adverbs, hiddenVerbs, watchwords, null);
    }
}
