/*
 * Holds the fixed progress strings sent to users during a Visi request, plus one method that
 * chooses between the plain search message and a counted one. The pipeline sends these in order as
 * stages start, and the counted search text is built on demand from the completed and total search
 * counts.
 */
package com.calvitra.visi.service;

/**
 * User-facing progress messages emitted while a Visi request is prepared.
 *
 * <p>This is the single source for the progress copy the backend sends, so the wording lives in
 * one place. The messages describe what Visi is doing in the user's own terms (planning,
 * searching, composing an answer).
 */
public final class VisiProgressMessages {

    /** Sent as soon as a request starts. */
    public static final String REVIEWING_REQUEST = "Reviewing your request...";

    /** Sent while documents are checked for being up to date. */
    public static final String CHECKING_DOCUMENTS = "Checking your documents are up to date...";

    /** Sent before the planner plans the request. */
    public static final String PLANNING = "Planning your request...";

    /** Sent when retrieval runs a single search (no sub-searches to count). */
    public static final String SEARCHING = "Searching your documents...";

    /** Sent while specific details are looked up. */
    public static final String LOOKING_UP_DETAILS = "Looking up specific details...";

    /** Sent while the search is refined. */
    public static final String REFINING = "Refining the search...";

    /** Sent when one search errors but others can continue. */
    public static final String SEARCH_STEP_FAILED = "A search step failed; continuing with the rest...";

    /** Sent once retrieval finishes and the answer is about to be composed. */
    public static final String COMPOSING = "Composing answer...";

    /**
     * A private constructor keeps this a constants holder.
     */
    private VisiProgressMessages() {
    }

    /**
     * Progress copy for the search stage: a plain "Searching…" for one search, or a sub-search
     * counter when several searches run.
     *
     * @param done  searches completed so far
     * @param total searches in this turn
     */
    public static String searching(int done, int total) {
        // A total of 0 or 1 gives the plain message, so no "0 of 0" or "1 of 1" counter is ever
        // shown.
        if (total <= 1) {
            return SEARCHING;
        }
        // For example, searching(2, 3) produces "Searching your documents (2 of 3 searches
        // done)...".
        return "Searching your documents (" + done + " of " + total + " searches done)...";
    }
}
