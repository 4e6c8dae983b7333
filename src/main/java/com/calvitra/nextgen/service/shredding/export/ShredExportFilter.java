/*
 * Narrows a list of export rows to those a client's filter selects, either ParagraphInfo rows or
 * any row type reached through a value accessor. Each column filter entry is resolved against the
 * template's columns into a predicate by one private resolver, which collects an error for every
 * bad entry and throws them together. validate runs only that resolver, so a request can be
 * rejected before any rows are read. Filtering keeps a row only when every predicate matches,
 * after the optional comment filter has run. Filter values and row values both pass through one
 * key normaliser, so matching ignores JSON type and letter case.
 */
package com.calvitra.nextgen.service.shredding.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.dto.shredding.ShredColumnFilter;
import com.calvitra.nextgen.dto.shredding.ShredExportFilters;
import com.calvitra.nextgen.dto.shredding.ShredReviewError;
import com.calvitra.nextgen.exception.ShredExportFilterException;
import com.calvitra.terms.ParagraphInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Applies the client's optional {@link ShredExportFilters} to the exportable rows. The filters are
 * schema-aware and conjunctive (AND):
 *
 * <ul>
 *   <li><b>withComments</b> keeps only rows that have a review note.
 *   <li><b>columnFilters</b> keep a row when its value on the column is one of the chosen values (OR
 *       within a column) <i>or</i> the row has no value on that column and the entry's
 *       {@code notSet} flag is set — values that are no longer valid simply never match.
 * </ul>
 *
 * <p>Value matching is type-agnostic via lenient, case-insensitive comparison: each filter value is
 * compared against every element of a row's stored value (an array has several), so a
 * select/multiselect entry id and a person {@code userName} match without per-type branching here,
 * and an unknown value simply never matches.
 *
 * <p>A column filter that names an unknown or non-filterable column of the template is rejected with
 * a {@link ShredExportFilterException}. {@link #validate} and {@link #applyColumnFilters} share the
 * private {@link #predicates} resolver, so there is exactly one definition of which filter columns are
 * valid and how values match.
 *
 * <p>The application is split from the row type via a {@code valuesOf} accessor, so different row
 * types share one matcher.
 */
public final class ShredExportFilter {

    /** The column types a filter may reference; everything else is rejected. */
    private static final Set<String> FILTERABLE_TYPES = Set.of("select", "multiselect", "person", "boolean");

    /**
     * Static helpers only; never instantiated.
     */
    private ShredExportFilter() {}

    /** One column filter, resolved against the copy: keep a row when its value matches one of
     *  {@code wanted} (OR) or, when {@code notSet}, it has no value on the column. */
    private record ColumnPredicate(int columnId, Set<String> wanted, boolean notSet) {
        /**
         * Decides one column for one row; value is the row's stored node for columnId, or null
         * when the row has no entry.
         */
        boolean matches(final JsonNode value) {
            // A missing entry or a JSON null counts as unset, so only notSet decides. With notSet
            // and no wanted values, a row passes only when it lacks the column.
            if (value == null || value.isNull()) return notSet;
            if (value.isArray()) {
                // An empty array holds no value, so it counts as unset and only notSet decides.
                if (value.size() == 0) return notSet;
                // An array matches when any one element's key is wanted, e.g. wanted {"42"} and
                // stored [7, 42] match on 42.
                for (final JsonNode element : value) {
                    if (wanted.contains(key(element))) return true;
                }
                return false;
            }
            // A scalar compares by its key, so stored "Alice" matches the filter value "alice",
            // and a stored number 42 matches the filter text "42".
            return wanted.contains(key(value));
        }
    }

    /**
     * Validates the filter against {@code copy} without touching any rows. Throws exactly the error
     * {@link #applyColumnFilters} would (it reuses the shared {@link #predicates} resolver). No-op when
     * there are no filters.
     *
     * @throws ShredExportFilterException when a filter names an unknown/non-filterable column
     */
    public static void validate(final ShredExportFilters filters, final ShredReportTemplate copy)
            throws ShredExportFilterException {
        if (filters == null) return;
        // The predicates are discarded; the call runs only for the exception it may throw.
        predicates(filters, copy);
    }

    /**
     * Applies {@code filters} to ParagraphInfo rows, reusing {@link #applyColumnFilters} on each row's
     * {@code values} map. Returns {@code rows} unchanged when {@code filters} is {@code null}.
     */
    public static List<ParagraphInfo> apply(final List<ParagraphInfo> rows,
            final ShredExportFilters filters, final ShredReportTemplate copy)
            throws ShredExportFilterException {
        // The same list instance comes back, so withComments has no effect without a filter
        // object.
        if (filters == null) return rows;
        // Rows without a review note are dropped before the column filters run.
        final List<ParagraphInfo> commented = filters.withComments()
                ? rows.stream().filter(ShredExportFilter::hasComment).toList() : rows;
        // From here the result is always a fresh list, even when no predicate is built, since
        // every row then passes.
        return applyColumnFilters(commented, filters, copy, ParagraphInfo::getValues);
    }

    /**
     * Keeps the rows that satisfy every column predicate (AND across columns; OR within a column).
     *
     * @param valuesOf accessor returning a row's stored {@code columnId → value}
     */
    public static <T> List<T> applyColumnFilters(final List<T> rows, final ShredExportFilters filters,
            final ShredReportTemplate copy, final Function<T, Map<Integer, JsonNode>> valuesOf)
            throws ShredExportFilterException {
        // Resolved once before any row is read, so an invalid filter throws even for an empty row
        // list.
        final List<ColumnPredicate> predicates = predicates(filters, copy);

        final List<T> kept = new ArrayList<>();
        for (final T row : rows) {
            final Map<Integer, JsonNode> values = valuesOf.apply(row);
            // A null values map reads as every column unset; with no predicates allMatch is true
            // and the row is kept.
            if (predicates.stream().allMatch(p -> p.matches(values == null ? null : values.get(p.columnId())))) {
                kept.add(row);
            }
        }
        return kept;
    }

    /** Resolves the filter against the copy's columns into predicates — the one place the rejection
     *  rules live, shared by {@link #validate} and {@link #applyColumnFilters}. */
    private static List<ColumnPredicate> predicates(final ShredExportFilters filters, final ShredReportTemplate copy)
            throws ShredExportFilterException {
        // With no copy, every entry resolves to unknown and is rejected. Collectors.toMap throws
        // IllegalStateException if two columns share an id.
        final Map<Integer, ShredReportTemplate.Column> columnsById = copy == null ? Map.of()
                : copy.getColumns().stream().collect(Collectors.toMap(ShredReportTemplate.Column::getId, c -> c));

        // Every filter entry is checked before failing, so all bad entries are reported together.
        final List<ShredReviewError> errors = new ArrayList<>();
        final List<ColumnPredicate> predicates = new ArrayList<>();
        final List<ShredColumnFilter> columnFilters = filters.columnFiltersOrEmpty();
        for (int i = 0; i < columnFilters.size(); i++) {
            // The loop index i is what the error reports, so the client can point at the offending
            // entry.
            final ShredColumnFilter filter = columnFilters.get(i);
            final ShredReportTemplate.Column column =
                    (filter == null || filter.columnId() == null) ? null : columnsById.get(filter.columnId());
            // A null entry, a null id, an id absent from the copy and a column whose type is not
            // one of the four filterable types all land here.
            if (column == null || !FILTERABLE_TYPES.contains(column.getType())) {
                // The reference is "c:" plus the id, e.g. "c:7", or null when the entry or its id
                // is missing.
                errors.add(ShredReviewError.column(i, ShredReviewError.Code.UNKNOWN_COLUMN,
                        filter == null || filter.columnId() == null ? null
                                : "c:" + filter.columnId()));
                continue;
            }
            final Set<String> wanted = new HashSet<>();
            if (filter.values() != null) {
                for (final JsonNode v : filter.values()) {
                    // Null and JSON-null filter values are skipped; the rest go through key, the
                    // same normaliser that row values use.
                    if (v != null && !v.isNull()) wanted.add(key(v));
                }
            }
            // A column with neither values nor notSet contributes no predicate (matches everything).
            if (!wanted.isEmpty() || filter.notSet()) {
                predicates.add(new ColumnPredicate(column.getId(), wanted, filter.notSet()));
            }
        }
        if (!errors.isEmpty()) {
            // Predicates already built for valid entries are dropped; no row is filtered when any
            // entry is bad.
            throw new ShredExportFilterException(errors);
        }
        return predicates;
    }

    /** Whether the row carries a non-blank reviewer note. */
    private static boolean hasComment(final ParagraphInfo row) {
        // Whitespace-only notes count as absent, so a note of "  " drops the row.
        return row.getReviewNotes() != null && !row.getReviewNotes().isBlank();
    }

    /**
     * Normalises one leaf value to a comparison key: textual nodes compare case-insensitively as
     * text; anything else (number, boolean) compares by its compact JSON form. Both sides of a match
     * go through this, so a select id ({@code 42}) and a multi-select element compare identically.
     */
    private static String key(final JsonNode node) {
        // Examples: text "ABC" gives "abc", number 42 gives "42" and boolean true gives "true".
        // Locale.ROOT keeps the lowercasing the same under every default locale.
        return node.isTextual() ? node.asText().toLowerCase(Locale.ROOT) : node.toString();
    }
}
