package com.calvitra.llmusage;

/**
 * The guarantee carried by one {@link LlmUsageEvent} about its token counts.
 */
public enum LlmAccountingCoverage {

    /** The counts describe the whole call. */
    COMPLETE,

    /** The counts do not describe the whole call. */
    INCOMPLETE,

    /** Coverage is not known. */
    UNAVAILABLE
}
