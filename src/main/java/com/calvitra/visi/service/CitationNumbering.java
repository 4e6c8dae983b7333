/*
 * Decides which number a reader sees for each citation marker and whether markers that map to no
 * source stay in the answer text; reset clears any state an implementation keeps across calls.
 */
package com.calvitra.visi.service;

/**
 * Maps a citation's sequential marker number to the number shown to the reader.
 */
public interface CitationNumbering {

    /**
     * Shows the sequential number unchanged, ignoring the source id and the preceding text.
     */
    CitationNumbering BY_SOURCE = (sequentialNumber, sourceId, sourceNumberedTextBefore) -> sequentialNumber;

    /** The number shown for {@code sequentialNumber}. */
    int numberFor(int sequentialNumber, int sourceId, String sourceNumberedTextBefore);

    /**
     * Whether a marker number that cannot be mapped to a source keeps its answer text instead
     * of being stripped.
     */
    default boolean keepsUncitableMarkers() {
        return true;
    }

    /** Resets any per-chain state. No-op by default. */
    default void reset() {}
}
