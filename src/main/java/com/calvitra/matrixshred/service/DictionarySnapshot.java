/*
 * Immutable records hold a dictionary's categories, its distinct terms and the placements that
 * join them, linked by position rather than by database id.
 */
package com.calvitra.matrixshred.service;

import java.util.List;

/**
 * An independent copy of a dictionary's categories, terms and placements, captured when a Matrix Shred run is
 * created.
 */
public record DictionarySnapshot(
        String dictionaryName,
        List<Category> categories,
        List<Term> terms,
        List<Placement> placements) {

    /**
     * The position is the category's index in the snapshot's category list.
     */
    public record Category(int position, String name, String colour) {
    }

    /**
     * termUuid is derived from the term's identity, so equal terms get the same value in every
     * snapshot.
     */
    public record Term(int position, String termUuid, String name, String termType,
                       boolean caseSensitive, String colour) {
    }

    /** One use of a term in a category. The same term can appear in several categories, hence the join. */
    public record Placement(int categoryPosition, int termPosition, int position, String colour) {
    }
}
