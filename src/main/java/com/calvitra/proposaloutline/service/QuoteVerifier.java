/*
 * Checks whether a quote really occurs in a batch of paragraphs, and ranks verification statuses.
 * verify joins the paragraphs into one newline-separated text through Joined, which keeps a
 * per-character map back to paragraph indices. It tries an exact substring search first, then
 * searches a Normalized projection whose per-character offsets point back into the joined text.
 * Either hit is resolved to a paragraph range, plus the section ref and page number of the start
 * paragraph. Nothing is kept between calls: every helper is static and rebuilds its data per call,
 * and isBetter compares statuses by a fixed rank.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.ParagraphBatch;
import com.calvitra.proposaloutline.dto.RequirementVerification;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Pure, dependency-free verification of a proposed {@code verbatim_quote} against the document text, plus the
 * ranking of verification statuses.
 *
 * <p>A quote is <em>not</em> trusted as proof of origin by itself: the LLM can return a fluent quote that appears
 * nowhere in the document. Verification is therefore independent of the model — it is a literal substring match.
 * A normalization fallback is kept for case/punctuation/whitespace variations so quotes reproduced approximately
 * are still anchored.
 */
final class QuoteVerifier {

    /**
     * Ranks are compared strictly, so equal statuses never replace each other; USER_PROVIDED
     * shares rank 0 with the default used for any status missing from the map.
     */
    private static final Map<RequirementVerification, Integer> RANK = Map.of(
            RequirementVerification.VERIFIED,   3,
            RequirementVerification.FUZZY_MATCH, 2,
            RequirementVerification.UNVERIFIED,  1,
            RequirementVerification.USER_PROVIDED, 0);

    private QuoteVerifier() {
    }

    /** The result of locating a quote within a batch/document: verification status plus the location it was found at. */
    record QuoteVerification(RequirementVerification verification,
                             Integer paragraphStart,
                             Integer paragraphEnd,
                             String sectionRef,
                             String matchedQuote,
                             Integer pageNumber) {

        /**
         * Carries the caller's quote unchanged with every location field null; both empty input
         * and a miss are reported this way.
         */
        static QuoteVerification unverified(String originalQuote) {
            return new QuoteVerification(RequirementVerification.UNVERIFIED, null, null, null, originalQuote, null);
        }
    }

    /**
     * Locates {@code quote} within the batch's paragraph texts joined by newlines. Tries an exact substring match
     * first, then a normalized fallback. On a hit the paragraph indices and the paragraph's own section/page metadata
     * are recovered by mapping the match offset back to its paragraph.
     */
    static QuoteVerification verify(String quote, List<ParagraphBatch.BatchParagraph> paragraphs) {
        // A null or blank quote, or no paragraphs, cannot be located, so UNVERIFIED is returned
        // before any joining work.
        if (quote == null || quote.isBlank() || paragraphs == null || paragraphs.isEmpty()) {
            return QuoteVerification.unverified(quote);
        }
        // The unstripped quote is kept for the fuzzy and miss results, while an exact hit reports
        // the stripped form that was actually found.
        String original = quote;
        quote = quote.strip();

        // Pass 1: exact substring match against the verbatim concatenation of the batch paragraphs.
        Joined joined = Joined.of(paragraphs);
        int exactAt = joined.text.indexOf(quote);
        if (exactAt >= 0) {
            // The stripped quote is non-empty here, so the span is at least one character long and
            // rangeFor gets a valid end offset.
            Range range = joined.rangeFor(exactAt, quote.length());
            return new QuoteVerification(RequirementVerification.VERIFIED, range.start(), range.end(),
                    sectionRefFor(paragraphs, range.start()), quote, pageNumberFor(paragraphs, range.start()));
        }

        // Pass 2: normalization fallback (case, whitespace, punctuation, soft hyphens) — still text-grounded.
        Normalized normalizedDoc = Normalized.of(joined.text);
        // The quote gets the same projection as the document, so both sides drop the same
        // characters; a quote made only of punctuation or symbols normalizes to empty and falls
        // through to UNVERIFIED.
        String normalizedQuote = Normalized.normalizeOnly(quote);
        if (!normalizedQuote.isEmpty()) {
            int fuzzyAt = normalizedDoc.text.indexOf(normalizedQuote);
            if (fuzzyAt >= 0) {
                // The normalized hit is mapped back through originalOffsets to the joined-text
                // offsets of its first and last kept characters. Example: document "Total:  46,844
                // units" normalizes to "total 46,844 units"; the quote "46,844 Units" becomes
                // "46,844 units", matches there, and maps back to the offsets of the '4' and the
                // final 's'.
                int originalStart = normalizedDoc.originalOffsets[fuzzyAt];
                int originalEnd = normalizedDoc.originalOffsets[fuzzyAt + normalizedQuote.length() - 1];
                // Both offsets are inclusive, hence the +1 when turning them into a length.
                Range range = joined.rangeFor(originalStart, originalEnd - originalStart + 1);
                return new QuoteVerification(RequirementVerification.FUZZY_MATCH, range.start(), range.end(),
                        sectionRefFor(paragraphs, range.start()), original, pageNumberFor(paragraphs, range.start()));
            }
        }

        return QuoteVerification.unverified(original);
    }

    /** True if {@code candidate} is a stronger verification status than {@code current}. */
    static boolean isBetter(RequirementVerification candidate, RequirementVerification current) {
        // Example: FUZZY_MATCH (2) against UNVERIFIED (1) is true; VERIFIED against VERIFIED is
        // false.
        return RANK.getOrDefault(candidate, 0) > RANK.getOrDefault(current, 0);
    }

    /** The most recent heading-style ("section_number") value at or before {@code matchedParagraphIndex}, if any. */
    private static String sectionRefFor(List<ParagraphBatch.BatchParagraph> paragraphs, int matchedParagraphIndex) {
        // Walks the list in order and stops at the first paragraph past the match, so it relies on
        // paragraphs being in ascending index order; a later non-blank section number overwrites
        // an earlier one, and null comes back when no paragraph up to the match has one.
        String ref = null;
        for (ParagraphBatch.BatchParagraph paragraph : paragraphs) {
            if (paragraph.index() > matchedParagraphIndex) {
                break;
            }
            if (paragraph.sectionNumber() != null && !paragraph.sectionNumber().isBlank()) {
                ref = paragraph.sectionNumber();
            }
        }
        return ref;
    }

    /** The page number of the paragraph whose index matches the requirement's resolved start paragraph, if known. */
    private static Integer pageNumberFor(List<ParagraphBatch.BatchParagraph> paragraphs, int matchedParagraphIndex) {
        // Only the start paragraph is consulted: a null page there yields null rather than a
        // neighbour's page, and with duplicate indices the first non-null page wins.
        return paragraphs.stream()
                .filter(paragraph -> paragraph.index() == matchedParagraphIndex)
                .map(ParagraphBatch.BatchParagraph::pageNumber)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /** A resolved span: the paragraph (chunk) indices the quote covers. */
    private record Range(int start, int end) {
    }

    /**
     * The batch's paragraphs joined by a {@code \n} separator, plus a map from each character offset of the joined
     * text back to the index of the paragraph it came from. The separator itself maps to the preceding paragraph.
     */
    private static final class Joined {

        private final String text;
        /**
         * One entry per character of text, holding BatchParagraph.index() values rather than list
         * positions.
         */
        private final int[] paragraphIndexByOffset;

        private Joined(String text, int[] paragraphIndexByOffset) {
            this.text = text;
            this.paragraphIndexByOffset = paragraphIndexByOffset;
        }

        static Joined of(List<ParagraphBatch.BatchParagraph> paragraphs) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < paragraphs.size(); i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(paragraphs.get(i).text());
            }
            String joined = sb.toString();

            // This second pass must walk the same layout as the first, one separator then the
            // paragraph's characters, so offset ends exactly at joined.length(). Example:
            // paragraph 4 "ab" and paragraph 5 "cd" give "ab\ncd" and map [4,4,4,5,5].
            int[] map = new int[joined.length()];
            int offset = 0;
            for (int i = 0; i < paragraphs.size(); i++) {
                if (i > 0) {
                    map[offset] = paragraphs.get(i - 1).index(); // the separator
                    offset += 1;
                }
                int len = paragraphs.get(i).text().length();
                for (int c = 0; c < len; c++) {
                    map[offset + c] = paragraphs.get(i).index();
                }
                offset += len;
            }
            return new Joined(joined, map);
        }

        /** Resolves a match starting at {@code start} spanning {@code length} chars to the covered paragraph indices. */
        Range rangeFor(int start, int length) {
            // Clamps the last offset into the map so a span running past the end still resolves;
            // callers always pass a length of at least one.
            int endOffset = Math.min(start + length - 1, paragraphIndexByOffset.length - 1);
            return new Range(paragraphIndexByOffset[start], paragraphIndexByOffset[endOffset]);
        }
    }

    /**
     * Normalized projection of the joined paragraph text: lowercased, whitespace collapsed to a single space, and
     * punctuation dropped unless it sits between digits, while remembering each normalized character's original
     * offset so a fuzzy match can be mapped back to paragraphs.
     */
    private static final class Normalized {

        private final String text;
        private final int[] originalOffsets;

        private Normalized(String text, int[] originalOffsets) {
            this.text = text;
            this.originalOffsets = originalOffsets;
        }

        /**
         * Builds output and offsets in lockstep, so offsets[k] is always the original index of
         * output character k. Every emitted character consumes one input character, so the output
         * never outgrows the input-sized array.
         */
        static Normalized of(String original) {
            StringBuilder sb = new StringBuilder(original.length());
            int[] offsets = new int[original.length()];
            boolean pendingSpace = false;
            for (int i = 0; i < original.length(); i++) {
                char c = original.charAt(i);
                if (Character.isWhitespace(c)) {
                    // Leading whitespace is dropped because pendingSpace stays false while nothing
                    // has been emitted. A run of whitespace collapses into one pending space, and
                    // trailing whitespace is never emitted, since a space is only written before a
                    // following kept character.
                    pendingSpace = !sb.isEmpty();
                } else {
                    // Punctuation survives only between digits, like the comma in "46,844"; a
                    // colon after a word is dropped.
                    boolean isDigitFlankedPunctuation = !Character.isLetterOrDigit(c)
                            && isDigitFlankedPunctuation(sb, original, i);
                    if (Character.isLetterOrDigit(c) || isDigitFlankedPunctuation) {
                        if (pendingSpace) {
                            // The inserted space borrows the previous character's offset. sb is
                            // non-empty here because pendingSpace is only set once something has
                            // been emitted.
                            offsets[sb.length()] = offsets[sb.length() - 1];
                            sb.append(' ');
                            pendingSpace = false;
                        }
                        offsets[sb.length()] = i;
                        sb.append(isDigitFlankedPunctuation ? c : Character.toLowerCase(c));
                    }
                }
                // other non-word characters (soft hyphens, zero-width marks, stray symbols) are skipped — emitting
                // nothing, and setting no pendingSpace, so a removed glyph that splits a word rejoins it
            }
            // Cuts offsets down to the emitted length so the array length equals the normalized
            // text length.
            int[] trimmed = new int[sb.length()];
            System.arraycopy(offsets, 0, trimmed, 0, sb.length());
            return new Normalized(sb.toString(), trimmed);
        }

        /**
         * Used for the quote, where the offsets are not needed.
         */
        static String normalizeOnly(String original) {
            return of(original).text;
        }

        /**
         * Whether the char at {@code i} sits between a digit already emitted and a following digit — the join char
         * inside a grouped number ("46,844", "99.5"). Keeping it lets quoted numbers match the document's form.
         */
        private static boolean isDigitFlankedPunctuation(StringBuilder sb, String original, int i) {
            // Looks back at the normalized output but ahead at the raw input, so in "46, 844" the
            // comma is dropped because the next raw character is a space.
            return !sb.isEmpty() && Character.isDigit(sb.charAt(sb.length() - 1))
                    && i + 1 < original.length() && Character.isDigit(original.charAt(i + 1));
        }
    }
}
