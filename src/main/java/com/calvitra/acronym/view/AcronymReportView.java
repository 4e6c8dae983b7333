/*
 * Turns a stored acronym report into what the grid shows for one toggle state. apply copies the
 * report through its builder and replaces the rows with the output of visibleRows, passed through
 * withoutReplacedFlag. It always drops the inconsistent view and, when the toggle is on and a view
 * is stored, overwrites the recap fields from that view. The stored row list is never modified;
 * new lists are built.
 */
package com.calvitra.acronym.view;

import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.acronym.dto.InconsistentView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Applies the "filter automatically added terms" view toggle to a stored {@link AcronymReport}.
 * The grid rows are filtered by the toggle and the {@code replacedByInconsistent} annotation is
 * cleared; when the toggle is on, the recap counts and summaries are taken from the report's
 * stored {@link InconsistentView}.
 */
public final class AcronymReportView {

    /**
     * Only static methods are offered; no instances are made.
     */
    private AcronymReportView() {
    }

    /**
     * The grid rows visible for the given toggle: when on, rows replaced by an inconsistent row are
     * dropped; when off, the inconsistent rows themselves are dropped.
     */
    public static List<AcronymTableRow> visibleRows(List<AcronymTableRow> stored,
            boolean filterAutoAddedTerms) {
        // Example: rows A (replaced by an inconsistent row), B (an inconsistent row) and C
        // (neither). With the toggle on, B and C are kept; with it off, A and C are kept.
        var visible = filterAutoAddedTerms
                ? (Predicate<AcronymTableRow>) row -> !row.isReplacedByInconsistent()
                : (Predicate<AcronymTableRow>) row -> !row.isInconsistentRow();
        // Collected into an ArrayList so callers get a mutable list.
        return stored.stream().filter(visible).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The visible grid rows (see {@link #visibleRows}) with the {@code replacedByInconsistent}
     * annotation cleared.
     */
    private static List<AcronymTableRow> viewedRows(List<AcronymTableRow> stored,
            boolean filterAutoAddedTerms) {
        // With the toggle on, every row carrying the replaced flag is already filtered out, so the
        // mapping changes rows only when the toggle is off. For example, A above is kept but shown
        // unflagged.
        return visibleRows(stored, filterAutoAddedTerms).stream()
                .map(AcronymReportView::withoutReplacedFlag)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    // Copies the row only when the flag actually needs clearing.
    private static AcronymTableRow withoutReplacedFlag(AcronymTableRow row) {
        return row.isReplacedByInconsistent()
                ? row.toBuilder().replacedByInconsistent(false).build()
                : row;
    }

    /** The view-toggle transformation: filtered rows, no inconsistent view, and adjusted recap. */
    public static AcronymReport apply(AcronymReport stored, boolean filterAutoAddedTerms) {
        List<AcronymTableRow> rows = stored.getAcronyms();
        // A null row list stays null rather than becoming empty.
        var viewed = stored.toBuilder()
                .acronyms(rows == null ? null : viewedRows(rows, filterAutoAddedTerms))
                .inconsistentView(null);

        InconsistentView view = stored.getInconsistentView();
        // Otherwise the recap fields keep the stored report's values, copied by toBuilder.
        if (filterAutoAddedTerms && view != null) {
            // Take the criticality counts, percentValid/inconsistentCount and the two summaries
            // from the stored inconsistent view.
            viewed.undefinedCount(view.getUndefinedCount())
                    .multipleDefinitionsCount(view.getMultipleDefinitionsCount())
                    .usedBeforeDefinitionCount(view.getUsedBeforeDefinitionCount())
                    .validCount(view.getValidCount())
                    .uniqueCount(view.getUniqueCount())
                    .percentValid(view.getPercentValid())
                    .inconsistentCount(view.getInconsistentCount())
                    .statusSummary(view.getStatusSummary())
                    .criticalitySummary(view.getCriticalitySummary());
        }
        return viewed.build();
    }
}
