/*
 * Works out the list of shred rows the user is looking at, or throws a VisiToolException whose
 * message explains to the model why it cannot. The checks run in a fixed order: a numeric visible
 * row count must be present, selected dictionary terms refuse, and comment-only rows refuse. Next,
 * column filters are applied through ShredExportFilter when the state calls for them. Finally, the
 * result is accepted only when its size equals the screen's count. Because the count check comes
 * last, even a correct-looking filter result is refused if the numbers disagree.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.dto.ShreddingTermInstancesResponse;
import com.calvitra.nextgen.dto.shredding.ShredExportFilters;
import com.calvitra.nextgen.exception.ShredExportFilterException;
import com.calvitra.nextgen.service.shredding.export.ShredExportFilter;
import com.calvitra.visi.everywhere.exception.VisiToolException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The rows the reviewer is looking at - only while this call can reproduce them
 * from the shred itself; otherwise a {@link VisiToolException} tells the model
 * what cannot be done.
 *
 * <p>The screen's column filters are applied here through the export's own
 * filter, and the result is accepted only when its row count matches the one
 * the screen reports. Anything that cannot be reproduced is refused rather than
 * guessed.
 */
final class ShredScreenRows {

    /**
     * Used only to convert the screenFilter map into ShredExportFilters.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Every reason constant below is placed at %s. The remaining text steers the model towards
     * whole-shred figures from a call without onScreenOnly.
     */
    private static final String CANNOT_WORK_OUT = "The rows on the user's screen "
            + "cannot be worked out here: %s. Tell the user you cannot count only "
            + "the rows on their screen, or answer about the whole shred and say "
            + "that is what you are doing. For whole-shred figures, call this "
            + "tool again without onScreenOnly; state no figure that did not "
            + "come from a tool result.";

    /** The page did not say how many rows it is showing. */
    static final String NO_ROW_COUNT = "the screen did not say how many rows it shows";

    /** Selected dictionary terms narrow the screen in a way not reproduced here. */
    static final String TERMS_SELECTED = "it is narrowed by selected dictionary terms";

    /**
     * Used when showsRowsCarryingComments is exactly Boolean.TRUE.
     */
    static final String COMMENT_ROWS = "it is showing only rows that carry comments";

    /** The screen's column filters were not passed on. */
    static final String FILTERS_NOT_SENT = "its column filters were too many to pass on";

    /** The page state carried filters this call cannot read. */
    static final String FILTERS_UNREADABLE = "its column filters could not be read";

    /** After applying the filters, still not the row count on screen. */
    static final String COUNT_MISMATCH = "its filters match %d rows here but the screen shows %d";

    /**
     * These key names match those in ShredScreenNotice; keep the two sets in step.
     */
    private static final String VISIBLE_ROWS_KEY = "visibleRowCount";
    private static final String SCREEN_FILTER_KEY = "screenFilter";
    private static final String COLUMN_FILTERS_KEY = "activeColumnFilters";
    private static final String COLUMN_FILTERS_COMPLETE_KEY = "activeColumnFiltersAreComplete";
    private static final String COMMENT_ROWS_KEY = "showsRowsCarryingComments";
    private static final String TERMS_KEY = "selectedDictionaryTerms";
    private static final String TERM_COUNT_KEY = "selectedDictionaryTermCount";
    private static final String TERMS_COMPLETE_KEY = "selectedDictionaryTermsAreComplete";

    private ShredScreenRows() {
    }

    /**
     * The rows on screen, if this call can prove it has them - otherwise a
     * refusal saying why.
     */
    static List<ShreddingTermInstancesResponse> of(Map<String, Object> pageState,
                                                   List<ShreddingTermInstancesResponse> rows,
                                                   ShredReportTemplate template) {
        // A null page state is treated as empty, and that always ends in the NO_ROW_COUNT refusal.
        Map<String, Object> state = pageState == null ? Map.of() : pageState;
        // Checked first, so a missing count hides every other reason.
        if (!(state.get(VISIBLE_ROWS_KEY) instanceof Number visible)) {
            throw refusal(NO_ROW_COUNT);
        }
        if (hasSelectedTerms(state)) {
            throw refusal(TERMS_SELECTED);
        }
        if (Boolean.TRUE.equals(state.get(COMMENT_ROWS_KEY))) {
            throw refusal(COMMENT_ROWS);
        }
        // When no filtering is needed, the caller's own list comes back unchanged and must already
        // match the count.
        List<ShreddingTermInstancesResponse> onScreen =
                hasColumnFilters(state) ? filtered(state, rows, template) : rows;
        // Example: filters keep 8 rows but visibleRowCount is 10, giving "its filters match 8 rows
        // here but the screen shows 10".
        if (onScreen.size() != visible.intValue()) {
            throw refusal(COUNT_MISMATCH.formatted(onScreen.size(), visible.intValue()));
        }
        return onScreen;
    }

    private static List<ShreddingTermInstancesResponse> filtered(Map<String, Object> state,
                                                     List<ShreddingTermInstancesResponse> rows,
                                                     ShredReportTemplate template) {
        Object screenFilter = state.get(SCREEN_FILTER_KEY);
        // Reached when filters are needed but no screenFilter map was sent, including the case
        // where activeColumnFilters is absent.
        if (!(screenFilter instanceof Map<?, ?>)) {
            throw refusal(FILTERS_NOT_SENT);
        }
        try {
            // Jackson's convertValue throws IllegalArgumentException when the map does not fit the
            // target type. Both that exception and a filter failure become the same refusal, and
            // the original cause is not kept.
            ShredExportFilters filters = MAPPER.convertValue(screenFilter, ShredExportFilters.class);
            return ShredExportFilter.applyColumnFilters(rows, filters, template,
                    ShreddingTermInstancesResponse::getValues);
        } catch (IllegalArgumentException | ShredExportFilterException e) {
            throw refusal(FILTERS_UNREADABLE);
        }
    }

    /**
     * Whether the screen's column filters must be applied; assumed so when the
     * page state does not list them.
     */
    private static boolean hasColumnFilters(Map<String, Object> state) {
        // A missing or non-collection activeColumnFilters is treated as "filters present", so the
        // call then depends on screenFilter being sent.
        if (!(state.get(COLUMN_FILTERS_KEY) instanceof Collection<?> filters)) {
            return true;
        }
        // An empty filter list still needs filtering when it is marked incomplete, or when a
        // screenFilter map was sent anyway.
        return !filters.isEmpty()
                || Boolean.FALSE.equals(state.get(COLUMN_FILTERS_COMPLETE_KEY))
                || state.get(SCREEN_FILTER_KEY) instanceof Map<?, ?>;
    }

    private static boolean hasSelectedTerms(Map<String, Object> state) {
        // The same three term signals that ShredScreenNotice checks. A FALSE completeness flag
        // refuses even when no terms are listed.
        return (state.get(TERM_COUNT_KEY) instanceof Number count && count.intValue() > 0)
                || (state.get(TERMS_KEY) instanceof Collection<?> terms && !terms.isEmpty())
                || Boolean.FALSE.equals(state.get(TERMS_COMPLETE_KEY));
    }

    private static VisiToolException refusal(String reason) {
        // Returned rather than thrown, so each caller writes throw and the compiler sees that the
        // branch ends.
        return new VisiToolException(CANNOT_WORK_OUT.formatted(reason));
    }
}
