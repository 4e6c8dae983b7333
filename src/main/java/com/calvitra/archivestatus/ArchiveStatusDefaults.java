/*
 * Holds the fixed default archive status names for each kind of archivable entity, plus the user
 * name recorded on system-created entries; the lists are immutable.
 */
package com.calvitra.archivestatus;

import java.util.List;

public final class ArchiveStatusDefaults {
    /**
     * Recorded as creator and updater on seeded system statuses, which distinguishes them from
     * user-created ones.
     */
    public static final String SYSTEM_USER = "System";
    /**
     * Shared so that every default list ends with the same catch-all entry.
     */
    public static final String OTHER = "Other";

    public static final List<String> TRACKED_OPPORTUNITY = List.of(
            "No Bid", "Cancelled", "Expired", "Disqualified", "Duplicate", OTHER, "Won", "Lost");

    public static final List<String> PROPOSAL = List.of(
            "Submitted", "Won", "Lost", "Withdrawn", "Cancelled", OTHER);

    public static final List<String> CONTRACT = List.of(
            "Completed", "Terminated", "Expired", OTHER);

    public static final List<String> MISC_ANALYSIS = List.of(
            "Complete", "Duplicate", "No Longer Required", OTHER);

    private ArchiveStatusDefaults() {
        // util
    }
}
