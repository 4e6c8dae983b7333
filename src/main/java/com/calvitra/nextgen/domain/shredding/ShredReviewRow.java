/*
 * A paragraph row with its id, zero-based index, allowed sentence starts, label and sheet.
 */
package com.calvitra.nextgen.domain.shredding;

import java.util.Set;

/** A source paragraph as seen by the reviewer. */
public record ShredReviewRow(
    int id,
    int index,
    Set<Integer> validSentenceStarts,
    String label,
    String sheet) {
    /**
     * The label is the one-based index, so index 0 gives "1". The sheet is null.
     */
    public ShredReviewRow(int paragraphId, int index, Set<Integer> validSentenceStarts) {
        this(paragraphId, index, validSentenceStarts, String.valueOf(index + 1), null);
    }
}
