/*
 * Builds an index table from analysis positions to document positions once, then answers point and
 * span lookups from it. The shared EXACT instance answers both lookups by identity. Instances come
 * only from exact or skippingDocOnly, and an empty result from the latter tells the caller the
 * texts differ in real content.
 */
package com.calvitra.docx.impl;

import java.util.Optional;

/*
 * Maps positions in the analysis text to positions in the document text. Both strings carry the same
 * text, except that the document text may hold extra document-only characters. The two are matched by
 * reading ordinal, skipping only those document-only characters: it fails (yields empty) rather than
 * guess if any other character differs, which would mean the strings do not share the same text.
 */
final class AnalysisTextAlignment {

    private static final int NO_MATCH = -1;

    /**
     * Null fields mark the identity mapping; docIndex and docSpan test the array for null before
     * using either field.
     */
    private static final AnalysisTextAlignment EXACT = new AnalysisTextAlignment(null, null);

    private final String docText;
    private final int[] docIndexByAnalysisIndex;

    private AnalysisTextAlignment(String docText, int[] docIndexByAnalysisIndex) {
        this.docText = docText;
        this.docIndexByAnalysisIndex = docIndexByAnalysisIndex;
    }

    /** Identity mapping for the common case where the two strings are the same text. */
    static AnalysisTextAlignment exact() {
        return EXACT;
    }

    /**
     * Aligns {@code docText} with {@code analysisText} by reading ordinal, skipping only characters
     * equal to {@code docOnlyChar} — the marks present in the document but absent from the analysis
     * form. Yields empty as soon as any character fails to line up, so a genuine content change is
     * never forced past.
     */
    static Optional<AnalysisTextAlignment> skippingDocOnly(char docOnlyChar, String docText, String analysisText) {
        // docIndexes[i] holds the document position of analysis character i. Positions rise
        // strictly because each search resumes one past the last match.
        int[] docIndexes = new int[analysisText.length()];
        int docIndex = 0;
        for (int analysisIndex = 0; analysisIndex < analysisText.length(); analysisIndex++) {
            // With '~' as the skipped mark, doc "a~b" and analysis "ab" give indexes [0, 2]. Doc
            // "a~c" fails at 'b', because 'c' is not a skipped mark.
            docIndex = nextDocIndexMatching(analysisText.charAt(analysisIndex), docOnlyChar, docText, docIndex);
            if (docIndex == NO_MATCH) {
                return Optional.empty();
            }
            docIndexes[analysisIndex] = docIndex;
            docIndex++;
        }
        // Trailing document characters are tolerated only when they are themselves document-only
        // characters, not when they are real content.
        boolean onlyDocOnlyCharsLeft =
                docText.substring(docIndex).chars().allMatch(c -> c == docOnlyChar);
        return onlyDocOnlyCharsLeft ? Optional.of(new AnalysisTextAlignment(docText, docIndexes)) : Optional.empty();
    }

    /** Index of the next doc character equal to {@code analysisChar}, skipping only {@code docOnlyChar}. */
    private static int nextDocIndexMatching(char analysisChar, char docOnlyChar, String docText, int fromIndex) {
        int docIndex = fromIndex;
        // An analysis character equal to docOnlyChar matches at once instead of being skipped.
        while (docIndex < docText.length() && docText.charAt(docIndex) != analysisChar) {
            if (docText.charAt(docIndex) != docOnlyChar) {
                return NO_MATCH;
            }
            docIndex++;
        }
        return docIndex < docText.length() ? docIndex : NO_MATCH;
    }

    /** Document-text index aligned to the given analysis index. */
    int docIndex(int analysisIndex) {
        if (docIndexByAnalysisIndex == null) {
            return analysisIndex;
        }
        if (analysisIndex < docIndexByAnalysisIndex.length) {
            return docIndexByAnalysisIndex[analysisIndex];
        }
        // Past the analysed text: keep counting on from the end of the document text.
        return docText.length() + analysisIndex - docIndexByAnalysisIndex.length;
    }

    /** Document-text substring aligned to the analysis span, or the span itself when there is no skip. */
    String docSpan(int analysisIndex, String analysisSpan) {
        if (docIndexByAnalysisIndex == null || analysisSpan.isEmpty()) {
            return analysisSpan;
        }
        // Start comes from the span's first character and end from one past its last, so skipped
        // marks inside the span are kept: span "ab" at 0 over doc "a~b" returns "a~b". Both ends
        // are clamped to the document length, and an empty or inverted range falls back to the
        // analysis span.
        int start = Math.min(docIndex(analysisIndex), docText.length());
        int end = Math.min(docIndex(analysisIndex + analysisSpan.length() - 1) + 1, docText.length());
        return start < end ? docText.substring(start, end) : analysisSpan;
    }
}
