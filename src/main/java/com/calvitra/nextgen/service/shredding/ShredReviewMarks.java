/*
 * Picks one select column of a report template whose options all name AmendmentReportCriticality
 * constants, then maps row cell values, which are option ids, back to those constants. Two
 * factories choose the column: of() prefers a column named "review" but accepts any mark column,
 * while ofColumnNamedReview() accepts only the named one. Each instance copies the column's option
 * id to upper-cased mark mapping at construction, so markOf and criticalityOf never read the
 * template again.
 */
package com.calvitra.nextgen.service.shredding;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The review's criticality column, resolved from a template to read the criticality per row. Its value cells hold option
 * ids; this maps them back to the shared {@link AmendmentReportCriticality} marks by name. Where several columns hold
 * marks, one named "review" is preferred.
 */
public final class ShredReviewMarks {

    private static final String SELECT_TYPE = "select";
    private static final String REVIEW_COLUMN_NAME = "review";
    private static final String UNMARKED = AmendmentReportCriticality.UNMARKED.name();
    /**
     * The set of every enum constant name. holdsMarks checks option values against it, which later
     * lets markOf call valueOf without an unknown name.
     */
    private static final Set<String> MARKS = Arrays.stream(AmendmentReportCriticality.values())
                                                   .map(Enum::name)
                                                   .collect(Collectors.toUnmodifiableSet());

    private final int columnId;
    private final Map<Integer, String> markByOptionId;

    private ShredReviewMarks(ShredReportTemplate.Column column) {
        this.columnId = column.getId();
        // Option values are upper-cased with Locale.ROOT so that matching against enum names does
        // not depend on the JVM's default locale. If option ids repeat, the last option wins.
        this.markByOptionId = new HashMap<>();
        column.getValues()
              .forEach(option -> markByOptionId.put(option.getId(), option.getValue().toUpperCase(Locale.ROOT)));
    }

    /**
     * Resolves the criticality column to count, or empty when the template has none. Every select column whose options are
     * all valid marks is a candidate; the first one named "review" (case-insensitive) is preferred, otherwise the first
     * candidate.
     */
    public static Optional<ShredReviewMarks> of(ShredReportTemplate copy) {
        if (copy == null) {
            return Optional.empty();
        }
        // The comparator sorts by the negated flag, so a column named review (false) ranks before
        // any other (true). Stream min keeps the earlier of equal elements, so for [Severity,
        // Review] the Review column is chosen, and for [Severity, Impact] Severity is chosen.
        return copy.getColumns()
                   .stream()
                   .filter(ShredReviewMarks::holdsMarks)
                   .min((left, right) -> Boolean.compare(!isNamedReview(left), !isNamedReview(right)))
                   .map(ShredReviewMarks::new);
    }

    /**
     * Resolves the column to edit: only a column explicitly named "review" (case-insensitive) and actually holding marks.
     */
    public static Optional<ShredReviewMarks> ofColumnNamedReview(ShredReportTemplate copy) {
        if (copy == null) {
            return Optional.empty();
        }
        return copy.getColumns()
                   .stream()
                   .filter(column -> isNamedReview(column) && holdsMarks(column))
                   .findFirst()
                   .map(ShredReviewMarks::new);
    }

    public int columnId() {
        return columnId;
    }

    /** The criticality stored for a row's cells, defaulting to unmarked. */
    public String criticalityOf(Map<Integer, JsonNode> cellValues) {
        return markOf(cellValues).name();
    }

    /** The criticality stored for a row's cells, defaulting to unmarked; the typed form of {@link #criticalityOf}. */
    public AmendmentReportCriticality markOf(Map<Integer, JsonNode> cellValues) {
        // A null map or a missing cell for this column both count as unmarked.
        JsonNode value = cellValues == null ? null : cellValues.get(columnId);
        // Values that are not integers, such as a text node, are treated as unmarked rather than
        // looked up.
        if (value == null || !value.canConvertToInt()) {
            return AmendmentReportCriticality.UNMARKED;
        }
        // An option id that no longer exists in the column maps to UNMARKED. Every stored value
        // passed holdsMarks, so valueOf always receives a constant name.
        return AmendmentReportCriticality.valueOf(markByOptionId.getOrDefault(value.intValue(), UNMARKED));
    }

    private static boolean holdsMarks(ShredReportTemplate.Column column) {
        // allMatch is vacuously true for an option-less select, so require at least one option; otherwise any empty
        // select would count as a criticality column.
        return SELECT_TYPE.equals(column.getType())
                && !column.getValues().isEmpty()
                && column.getValues()
                         .stream()
                         .allMatch(option -> MARKS.contains(option.getValue().toUpperCase(Locale.ROOT)));
    }

    private static boolean isNamedReview(ShredReportTemplate.Column column) {
        // The name is trimmed and compared case-insensitively, so " Review " and "REVIEW" both
        // match, while a null name never does.
        return column.getName() != null && REVIEW_COLUMN_NAME.equalsIgnoreCase(column.getName().trim());
    }
}
