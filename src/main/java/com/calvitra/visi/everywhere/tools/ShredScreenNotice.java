/*
 * Builds the sentence or sentences that travel with a shred tool's result, from the user's
 * page-state map. The factory wraps the map once, and the caller then picks a for* method
 * according to what its result covers: saved values only, the whole shred, or rows on screen. Each
 * method joins an optional unsaved-changes notice with an optional screen notice. forSavedValues
 * and forWholeShred return null when neither notice applies.
 */
package com.calvitra.visi.everywhere.tools;

import java.util.Collection;
import java.util.Map;

/**
 * Translates the page state into the notice that goes with a shred tool's result.
 *
 * <p>The user's screen may hold unsaved edits, column filters and selected terms.
 * A tool reads the saved shred, so each result comes with the contract the model
 * must keep to: the figures describe the whole shred, or exactly the rows on
 * screen.
 */
final class ShredScreenNotice {

    /**
     * Added only when hasUnsavedReviewChanges is exactly Boolean.TRUE, and it always comes first
     * in the joined text.
     */
    static final String UNSAVED_CHANGES = "The reviewer has unsaved changes on "
            + "screen. This result holds only the values saved on the shred, so "
            + "begin your answer by saying it comes from the saved values and "
            + "that you cannot see their unsaved edits.";

    /**
     * The %d receives rowsOnScreen, the count the caller says its figures cover.
     */
    static final String ON_SCREEN = "These figures are for exactly the %d rows "
            + "on the user's screen: you may present them as the rows they can "
            + "see.";

    /** The call matched only some of the rows on screen. */
    static final String PART_OF_SCREEN = "The user's screen shows %d rows; "
            + "these are the %d of them that this call matched. totalMatched "
            + "counts only those, not every row on screen - never present it "
            + "as the number of rows they can see.";

    /** The screen is narrowed, but the result covers the whole shred. */
    private static final String WHOLE_SHRED = "The user's screen is filtered%s, "
            + "but this result covers the whole shred. Never present its "
            + "counts, totals or rows as the ones on screen: say the figures "
            + "are for the whole shred, or call list_rows_by_column or "
            + "summarise_column with onScreenOnly true to read only the rows on screen.";

    /**
     * ShredScreenRows reads the same page-state key names, so these two files must be renamed
     * together.
     */
    private static final String UNSAVED_KEY = "hasUnsavedReviewChanges";
    private static final String COLUMN_FILTERS_KEY = "activeColumnFilters";
    private static final String COLUMN_FILTERS_COMPLETE_KEY = "activeColumnFiltersAreComplete";
    private static final String COMMENT_ROWS_KEY = "showsRowsCarryingComments";
    private static final String TERMS_KEY = "selectedDictionaryTerms";
    private static final String TERM_COUNT_KEY = "selectedDictionaryTermCount";
    private static final String TERMS_COMPLETE_KEY = "selectedDictionaryTermsAreComplete";
    private static final String VISIBLE_ROWS_KEY = "visibleRowCount";

    /**
     * Never null, because the factory substitutes an empty map.
     */
    private final Map<String, Object> state;

    private ShredScreenNotice(Map<String, Object> state) {
        this.state = state;
    }

    static ShredScreenNotice of(Map<String, Object> pageState) {
        // With a null or empty state, forSavedValues and forWholeShred return null, while
        // forScreenRows still returns the ON_SCREEN text.
        return new ShredScreenNotice(pageState == null ? Map.of() : pageState);
    }

    /** For tools whose result does not depend on the screen's filters. */
    String forSavedValues() {
        return join(unsavedChanges(), null);
    }

    /** For tools that read rows the screen may have filtered or dropped. */
    String forWholeShred() {
        return join(unsavedChanges(), filteredScreen());
    }

    /**
     * For results that cover exactly the {@code rowsOnScreen} rows on the
     * user's screen.
     */
    String forScreenRows(int rowsOnScreen) {
        return join(unsavedChanges(), ON_SCREEN.formatted(rowsOnScreen));
    }

    /** As above, when the figures are narrowed further: only {@code rowsMatched} held. */
    String forScreenRows(int rowsMatched, int rowsOnScreen) {
        // Example: 5 matched of 5 on screen gives the plain ON_SCREEN notice. 3 matched of 10
        // gives the partial notice instead.
        if (rowsMatched == rowsOnScreen) {
            return forScreenRows(rowsOnScreen);
        }
        // The format arguments are in reverse order to the parameters, because the template states
        // the screen count first: (3, 10) reads "shows 10 rows; these are the 3".
        return join(unsavedChanges(),
                PART_OF_SCREEN.formatted(rowsOnScreen, rowsMatched));
    }

    /** The unsaved-changes notice, when the screen holds values the shred does not. */
    private String unsavedChanges() {
        return Boolean.TRUE.equals(state.get(UNSAVED_KEY)) ? UNSAVED_CHANGES : null;
    }

    private String filteredScreen() {
        if (!isScreenNarrowed()) {
            return null;
        }
        Object visibleRows = state.get(VISIBLE_ROWS_KEY);
        // A visibleRowCount of 42 (or 42.0, truncated by intValue) gives "filtered to 42 rows". A
        // missing or non-numeric count leaves just "filtered".
        return WHOLE_SHRED.formatted(visibleRows instanceof Number number
                ? " to " + number.intValue() + " rows" : "");
    }

    /** Whether the screen may show fewer rows than the whole shred. */
    private boolean isScreenNarrowed() {
        // Any one signal is enough. A completeness flag set to FALSE counts as narrowing even when
        // the lists are empty, since the screen may hold more than was listed. Absent flags never
        // trigger it.
        return (state.get(COLUMN_FILTERS_KEY) instanceof Collection<?> filters
                && !filters.isEmpty())
                || Boolean.TRUE.equals(state.get(COMMENT_ROWS_KEY))
                || (state.get(TERM_COUNT_KEY) instanceof Number count && count.intValue() > 0)
                || (state.get(TERMS_KEY) instanceof Collection<?> terms && !terms.isEmpty())
                || Boolean.FALSE.equals(state.get(COLUMN_FILTERS_COMPLETE_KEY))
                || Boolean.FALSE.equals(state.get(TERMS_COMPLETE_KEY));
    }

    /**
     * Returns null only when both parts are null, and otherwise separates the two parts with a
     * single space.
     */
    private static String join(String first, String second) {
        if (first == null) {
            return second;
        }
        return second == null ? first : first + " " + second;
    }
}
