/*
 * Finds the text to show around a Matrix Shred hit, given as character offsets within a paragraph.
 * findSentence uses the sentence splitter to widen the hit to the sentences it starts and ends in.
 * sentenceAround returns that slice with the hit offsets rebased onto it. If no sentence covers
 * the hit, it falls back to the whole paragraph with clamped offsets. sentenceBounds gives the
 * same span in paragraph coordinates.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.terms.TermInstanceHelper;
import com.calvitra.terms.WordTermInstanceHelper;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Resolves the text around a Matrix Shred occurrence. A hit is given as character offsets into
 * the paragraph, so the text returned is always sliced from that same paragraph.
 */
@Component
public class MatrixShredHitText {

    /**
     * findSentence walks the splitter's entries as start offsets into the paragraph mapped to
     * sentence text.
     */
    private final TermInstanceHelper sentenceSplitter = new WordTermInstanceHelper();

    public record Bounds(int start, int end) {}

    /**
     * When no sentence covers the hit, the whole paragraph is returned, with the hit offsets
     * clamped by termBounds.
     */
    public Content sentenceAround(String paragraph, int start, int end) {
        Optional<Bounds> sentence = findSentence(paragraph, start, end);
        if (sentence.isEmpty()) {
            Bounds term = termBounds(paragraph, start, end);
            return new Content(paragraph, term.start(), term.end());
        }

        Bounds bounds = sentence.get();
        // Offsets are made relative to the slice: for a sentence starting at 4 and a hit at 8 to
        // 11, the hit becomes 4 to 7 in the returned text.
        return new Content(paragraph.substring(bounds.start(), bounds.end()),
                start - bounds.start(), end - bounds.start());
    }

    /**
     * Unlike sentenceAround, the fallback spans the whole paragraph and does not clamp the hit
     * offsets.
     */
    public Bounds sentenceBounds(String paragraph, int start, int end) {
        return findSentence(paragraph, start, end)
                .orElseGet(() -> new Bounds(0, paragraph.length()));
    }

    /** The matched span itself, clamped to the paragraph. */
    public Bounds termBounds(String paragraph, int start, int end) {
        // For a paragraph of length 10, start 12 and end 15 give (10, 10), and start -2 and end 3
        // give (0, 3); end is never below start.
        int bounded = Math.max(0, Math.min(start, paragraph.length()));
        return new Bounds(bounded, Math.max(bounded, Math.min(end, paragraph.length())));
    }

    /**
     * The span from the sentence where the hit starts to the end of the sentence where it ends,
     * without trailing whitespace.
     */
    private Optional<Bounds> findSentence(String paragraph, int start, int end) {
        // Negative, empty or reversed ranges, or an end past the paragraph, have no sentence.
        if (start < 0 || end > paragraph.length() || start >= end) {
            return Optional.empty();
        }

        int firstSentence = -1;
        int lastSentenceEnd = -1;
        for (Map.Entry<Integer, String> entry : sentenceSplitter.parseSentences(paragraph).entrySet()) {
            int sentenceStart = entry.getKey();
            int sentenceEnd = sentenceStart + entry.getValue().length();
            // The first sentence whose end lies past start contains the hit's first character.
            if (firstSentence < 0 && start < sentenceEnd) {
                firstSentence = sentenceStart;
            }
            // Stops at the first sentence, from the starting one onward, that reaches end, so a
            // hit spanning several sentences takes all of them.
            if (firstSentence >= 0 && end <= sentenceEnd) {
                lastSentenceEnd = sentenceEnd;
                break;
            }
        }
        if (firstSentence < 0 || lastSentenceEnd < 0) {
            return Optional.empty();
        }

        // Trailing whitespace is dropped, so the end bound shrinks by its length.
        String sentence = paragraph.substring(firstSentence, lastSentenceEnd).stripTrailing();
        return Optional.of(new Bounds(firstSentence, firstSentence + sentence.length()));
    }

    public record Content(String text, int start, int end) {}
}
