/*
 * Computes where one batch of text ends so that each batch stays within a character budget. A
 * caller passes the previous cut as the next start. cutPoint returns the end of the text when the
 * rest fits. Otherwise it searches only the last fifth of the budget for a paragraph break, then a
 * line break, then a sentence break, and makes a hard cut at the budget when it finds none.
 */
package com.calvitra.proposaloutline.service;

import lombok.experimental.UtilityClass;

/**
 * Picks cut points for splitting text into batches of bounded size, preferring
 * paragraph, line and sentence boundaries over a hard cut.
 */
@UtilityClass
public class BatchBoundaryUtil {

    private static final String PARAGRAPH_BREAK = "\n\n";
    private static final String LINE_BREAK = "\n";
    private static final String SENTENCE_BREAK = ". ";
    /** Fraction of the budget, at its end, that is searched for a separator. */
    private static final double TAIL_WINDOW_FRACTION = 0.2;

    /**
     * Exclusive cut point for the largest block starting at {@code start} given
     * a {@code maxChars} budget, preferring a paragraph boundary, then a line
     * boundary, then a sentence boundary inside the cut window's tail; a hard
     * cut only when no separator sits near the end.
     */
    public static int cutPoint(String prose, int start, int maxChars) {
        int hardEnd = start + maxChars;
        if (hardEnd >= prose.length()) {
            return prose.length();
        }
        // With start 0 and maxChars 100 the tail window is [80, 100). The start + 1 floor stops
        // the window from reaching back to start. For maxChars 1 or 2 the window is empty, so the
        // hard cut is taken.
        int tailStart = Math.max(start + 1, hardEnd - (int) Math.round(maxChars * TAIL_WINDOW_FRACTION));
        int separatorCut = lastSeparatorEndBefore(prose, tailStart, hardEnd);
        // A found cut is at least tailStart plus the separator length, which is always past start,
        // so in practice this test only filters out -1.
        if (separatorCut > start) {
            return separatorCut;
        }
        return hardEnd;
    }

    /** End index (after the separator) of the last paragraph/line/sentence break fully inside the cut window's tail, or -1. */
    private static int lastSeparatorEndBefore(String prose, int tailStart, int hardEnd) {
        String window = prose.substring(tailStart, hardEnd);
        int paragraphCut = lastIndexEnd(window, PARAGRAPH_BREAK, tailStart);
        if (paragraphCut > 0) {
            return paragraphCut;
        }
        int lineCut = lastIndexEnd(window, LINE_BREAK, tailStart);
        if (lineCut > 0) {
            return lineCut;
        }
        return lastIndexEnd(window, SENTENCE_BREAK, tailStart);
    }

    /** Window-relative index → prose-absolute end (after separator), or -1 when absent. */
    private static int lastIndexEnd(String window, String separator, int windowOffset) {
        int idx = window.lastIndexOf(separator);
        // The cut lands after the separator, so the separator stays at the end of the earlier
        // batch. For example, "\n\n" at window index 5 with offset 80 gives cut 87.
        return idx < 0 ? -1 : windowOffset + idx + separator.length();
    }
}
