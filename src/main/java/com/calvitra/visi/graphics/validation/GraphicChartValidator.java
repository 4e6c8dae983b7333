/*
 * Checks a chart spec and returns the first rule it breaks as a message, or empty when the chart
 * can be drawn. problem checks for null and the chart kind itself. It then chains the category,
 * series, axis-title and pie checks through Optional.or, so each later check runs only when every
 * earlier one found nothing. The later checks rely on that order for their null-safety.
 */
package com.calvitra.visi.graphics.validation;

import com.calvitra.visi.graphics.model.GraphicChart;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Sanity checks of a chart spec, reporting the first problem as a message.
 *
 * <p>The caps keep a chart readable (2 to 12 categories, 1 to 4 series, short axis titles); the pie
 * rules are the chart's own (exactly one series, no negatives, a positive total). Text rules are
 * whitespace-robust.
 */
public final class GraphicChartValidator {

    /** Fewest categories a chart needs. */
    public static final int MIN_CATEGORIES = 2;

    /**
     * Paired with MIN_CATEGORIES. The category message hard-codes "2 to 12", so changing either
     * constant also means changing that text.
     */
    public static final int MAX_CATEGORIES = 12;

    /**
     * The series message hard-codes "1 to 4" to match this cap.
     */
    public static final int MAX_SERIES = 4;

    /** A chart's axis titles stay readable and leave room for the plot. */
    public static final int MAX_AXIS_TITLE_CHARS = 40;

    /** Chart kind of a pie chart. */
    public static final String PIE = "PIE";

    /** Message for values that are not finite numbers. */
    public static final String VALUE_PROBLEM = "Every value must be a plain finite number.";

    /**
     * Matching against this set is exact and case-sensitive, so "bar" is rejected.
     */
    public static final Set<String> CHART_KINDS = Set.of("BAR", "COLUMN", "LINE", PIE);

    private GraphicChartValidator() {
    }

    /** First problem with a chart; empty when renderable. */
    public static Optional<String> problem(GraphicChart chart) {
        if (chart == null) {
            return Optional.of("Chart is missing.");
        }
        if (chart.chartKind() == null || !CHART_KINDS.contains(chart.chartKind())) {
            return Optional.of("Chart kind must be BAR, COLUMN, LINE or PIE.");
        }
        // The suppliers run lazily, so chart.categories().size() is read only after
        // categoryProblem has confirmed the list is non-null. The pie check likewise sees only
        // series that already passed the count, name and value checks.
        return categoryProblem(chart.categories())
                .or(() -> seriesProblem(chart.series(), chart.categories().size()))
                .or(() -> axisTitleProblem(chart))
                .or(() -> PIE.equals(chart.chartKind()) ? pieProblem(chart.series()) : Optional.empty());
    }

    private static Optional<String> categoryProblem(List<String> categories) {
        if (categories == null || categories.size() < MIN_CATEGORIES || categories.size() > MAX_CATEGORIES) {
            return Optional.of("A chart needs 2 to 12 categories.");
        }
        if (categories.stream().anyMatch(GraphicChartValidator::isBlank)) {
            return Optional.of("Category names must not be blank.");
        }
        return Optional.empty();
    }

    private static Optional<String> seriesProblem(List<GraphicChart.Series> series, int categoryCount) {
        if (series == null || series.isEmpty() || series.size() > MAX_SERIES) {
            return Optional.of("A chart needs 1 to 4 series.");
        }
        if (series.stream().anyMatch(s -> s == null || isBlank(s.name()))) {
            return Optional.of("Series names must not be blank.");
        }
        // Null series were rejected in the previous step, so s is non-null here. Example: 3
        // categories with values [1, 2] fail.
        if (series.stream().anyMatch(s -> s.values() == null || s.values().size() != categoryCount)) {
            // every value belongs to exactly one category
            return Optional.of("Every series needs exactly one value per category.");
        }
        // Rejects null, NaN and infinite values. This is reached only when every values list is
        // non-null.
        if (series.stream().flatMap(s -> s.values().stream()).anyMatch(value -> !isFinite(value))) {
            return Optional.of(VALUE_PROBLEM);
        }
        return Optional.empty();
    }

    private static Optional<String> axisTitleProblem(GraphicChart chart) {
        boolean tooLong = isTooLong(chart.categoryAxisTitle()) || isTooLong(chart.valueAxisTitle());
        return tooLong ? Optional.of("Axis titles must be at most 40 characters.") : Optional.empty();
    }

    private static boolean isTooLong(String axisTitle) {
        // The title is stripped before measuring, so surrounding spaces don't count, and a null
        // title is allowed.
        return axisTitle != null && axisTitle.strip().length() > MAX_AXIS_TITLE_CHARS;
    }

    /** Pie: one series, no negative slices, a positive total — otherwise nothing draws. */
    private static Optional<String> pieProblem(List<GraphicChart.Series> series) {
        if (series.size() != 1) {
            return Optional.of("A pie chart needs exactly one series.");
        }
        List<Double> values = series.get(0).values();
        // Values are non-null and finite here because seriesProblem ran first. Zero-valued slices
        // pass this check.
        if (values.stream().anyMatch(value -> value < 0)) {
            return Optional.of("A pie chart cannot have negative values.");
        }
        // Example: [0, 0] passes the negative check but sums to 0 and fails here.
        if (values.stream().mapToDouble(Double::doubleValue).sum() <= 0) {
            return Optional.of("A pie chart needs a total above zero.");
        }
        return Optional.empty();
    }

    private static boolean isFinite(Double value) {
        return value != null && Double.isFinite(value);
    }

    private static boolean isBlank(String text) {
        // Null is mapped to an empty string, so both null and whitespace-only text count as blank.
        return Objects.toString(text, "").isBlank();
    }
}
