/*
 * Captures one opportunity-search request after normalising the tool's nullable arguments, and
 * keeps the screen only when the search must stay within it. The request builders read it to merge
 * keywords and decide open-only filtering. It also reports when staying open-only inside the
 * current screen must come back empty.
 */
package com.calvitra.visi.everywhere.tools;

import java.time.OffsetDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The search an opportunity-search tool was asked for: the source, the requested keywords, whether
 * closed opportunities count, the screen to stay within (if any), and whether to order by strongest match.
 */
record OpportunitySearchQuery(OpportunitySearchSource source, String keywords, boolean includeClosed,
        OpportunitySearchScreen screen, boolean strongestFirst, OffsetDateTime asOf) {

    /**
     * The %s receives a phrase from emptyBecauseScreenExcludesOpen; the text is addressed to the
     * assistant, not shown as-is.
     */
    private static final String CONTRADICTS = "The screen is already narrowed to %s, and this answer keeps to "
        + "opportunities that are still open, so nothing can match both. Tell the user that is why there is "
        + "nothing to show, and offer to include closed opportunities or to search the whole source.";

    /**
     * A null Boolean counts as false, and blank keywords become null. The screen is kept only when
     * withinCurrentResults is true, and it must then be reproducible, or a VisiToolException is
     * thrown before any record is built.
     */
    static OpportunitySearchQuery of(OpportunitySearchSource source, String keywords, Boolean includeClosed,
            Boolean withinCurrentResults, Boolean strongestFirst, OpportunitySearchScreen screen,
            OffsetDateTime asOf) {
        OpportunitySearchScreen within = Boolean.TRUE.equals(withinCurrentResults) ? screen : null;
        if (within != null) {
            within.requireReproducible();
        }
        return new OpportunitySearchQuery(source, StringUtils.trimToNull(keywords),
            Boolean.TRUE.equals(includeClosed), within, Boolean.TRUE.equals(strongestFirst), asOf);
    }

    /**
     * Derived from the screen alone, so a query built by of without withinCurrentResults never
     * carries one.
     */
    boolean withinCurrentResults() {
        return screen != null;
    }

    /** Whether the answer stays on opportunities still taking proposals. */
    boolean onlyOpen() {
        return !includeClosed;
    }

    /** What this answer excludes, when it would exclude everything the user is looking at. */
    String emptyBecauseScreenExcludesOpen() {
        // Only an open-only search inside the screen can contradict it; otherwise null means no
        // contradiction.
        if (!withinCurrentResults() || includeClosed) {
            return null;
        }
        // The switch expression covers every source, so a new constant needs a case here. For
        // SAM.gov only an explicit false active flag counts; a missing flag gives null and no
        // message.
        String narrowing = switch (source) {
            case FIND_A_TENDER -> closedStatusOnly() ? "tenders that are no longer active" : null;
            case EBUY -> cancelledOnly() ? "cancelled requests" : null;
            case SAM_GOV -> Boolean.FALSE.equals(screen.flag(OpportunitySearchScreen.ACTIVE))
                ? "notices that are no longer active" : null;
        };
        return narrowing == null ? null : CONTRADICTS.formatted(narrowing);
    }

    /**
     * The screen's keywords and the requested ones, each grouped and joined with "+"; either alone when the
     * other is missing.
     */
    String keywordsWith(String screenKeywords) {
        // For example, screen "cyber" and requested "cloud" give "(cyber) + (cloud)"; with both
        // null the result is null.
        if (screenKeywords == null) {
            return keywords;
        }
        if (keywords == null) {
            return screenKeywords;
        }
        return "(" + screenKeywords + ") + (" + keywords + ")";
    }

    /** Whether the screen's status filter shows only cancelled eBuy requests. */
    private boolean cancelledOnly() {
        // The screen never returns an empty list, so allMatch is not vacuously true. For example,
        // ["canceled"] matches case-insensitively and gives true, while a null list gives false.
        List<String> statuses = screen.list(OpportunitySearchScreen.STATUS);
        return statuses != null && statuses.stream()
            .allMatch(status -> status.equalsIgnoreCase(OpportunitySearchRequests.EBUY_CLOSED_STATUS));
    }

    /** Whether the screen's status filter leaves out active tenders. */
    private boolean closedStatusOnly() {
        // For example, ["complete"] gives true, and ["Active", "complete"] gives false because
        // "Active" matches case-insensitively.
        List<String> statuses = screen.list(OpportunitySearchScreen.STATUS);
        return statuses != null && statuses.stream()
            .noneMatch(status -> status.equalsIgnoreCase(OpportunitySearchRequests.UK_TENDER_OPEN_STATUS));
    }
}
