/*
 * Lets a long scoring pass report its total once and then running counts. NONE accepts both
 * callbacks and does nothing, for callers that track no progress.
 */
package com.calvitra.nextgen.service;

/**
 * Narrow contract by which a per-opportunity scoring pass reports how far it has got, so the
 * organisation-profile save can surface {@code processedOpportunities / totalOpportunities}.
 */
public interface ScoringProgress {

    /** A progress reporter that ignores all callbacks. */
    ScoringProgress NONE = new ScoringProgress() {
        @Override public void started(int total) {}
        @Override public void scored(int count) {}
    };

    /** The total number of opportunities to score, reported once before scoring begins. */
    void started(int total);

    /** Reports the rolling count of opportunities scored so far. */
    void scored(int count);
}
