/*
 * Lists the change kinds with a short label each. Declaration order matters:
 * OpportunityUpdatedMessage sorts changes by this enum's natural order, so reordering constants
 * changes the order of the grouped summary.
 */
package com.calvitra.notification.opportunityupdated;

/**
 * The fixed set of opportunity changes that can trigger a tracked-opportunity update notification.
 * Each type knows its own user-facing {@link #label}.
 */
public enum OpportunityChangeType {
    DOCUMENTS_ADDED("documents"),
    /**
     * Shares its label with DOCUMENTS_ADDED, so the label alone can't tell the two apart.
     */
    DOCUMENTS_AMENDED("documents"),
    DEADLINE("response deadline"),
    STATUS("status"),
    NOTICE_TYPE("notice type"),
    TITLE("title"),
    AMENDED("amendment"),
    QA_POSTED("Q&A");

    private final String label;

    OpportunityChangeType(final String label) {
        this.label = label;
    }

    /** The user-facing term for this change. */
    public String label() {
        return label;
    }
}
