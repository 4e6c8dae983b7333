/*
 * Holds the acronym check's stored JSON form: the per-spelling entries, the ignored count, a
 * failure flag and optional inconsistent-form groups. The three-argument constructor and failure()
 * leave the groups null, so Jackson omits that field.
 */
package com.calvitra.nextgen.service.documenteditor.acronyms;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Tool-output shape of the acronym check, stored as JSON: one entry per acronym spelling, ordered
 * by spelling. {@link #ignoredCount()} reports how many acronyms the extractor ignored.
 *
 * <p>{@link #inconsistentGroups} carries the engine's inconsistent-form groups when the scan surfaced
 * any; it is omitted from the stored object otherwise.
 */
public record AcronymScanResult(
        int ignoredCount,
        List<ScannedAcronym> acronyms,
        boolean failed,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        List<ScannedAcronym> inconsistentGroups
) {

    /** Constructor for results with no inconsistent-form groups. */
    public AcronymScanResult(int ignoredCount, List<ScannedAcronym> acronyms, boolean failed) {
        this(ignoredCount, acronyms, failed, null);
    }

    /** The recorded result for a scan whose acronym check could not be performed. */
    public static AcronymScanResult failure() {
        // A failed result has zero ignored and no entries, so only the failed flag tells it apart
        // from a clean scan with no acronyms.
        return new AcronymScanResult(0, List.of(), true, null);
    }
}
