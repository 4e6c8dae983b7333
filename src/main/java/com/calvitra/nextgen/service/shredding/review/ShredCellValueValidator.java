/*
 * Checks a submitted cell value against its column's type and turns it into the exact JSON form to
 * store, or into an error code. `validate` handles null first, then picks a per-type helper by the
 * column's type string. The text-like types share `text` with different normalising functions.
 * `select` and `multiselect` check ids against a map built from the column's options.
 * `personNames` is separate and only reads values that are already stored.
 */
package com.calvitra.nextgen.service.shredding.review;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.dto.shredding.ShredReviewError;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/// Validation and normalisation of cell values. Normalisation is part of validity: a value is
/// accepted in its canonical stored form, ready to store as-is.
public final class ShredCellValueValidator {

    public static final int TEXT_MAX_LENGTH = 1000;
    public static final int LONGTEXT_MAX_LENGTH = 10_000;
    public static final int LINK_MAX_LENGTH = 2000;
    /**
     * Checked after `stripTrailingZeros`, so `1.230` becomes `1.23` (scale 2) and is accepted,
     * while `0.125` keeps scale 3 and is rejected.
     */
    public static final int NUMBER_MAX_DECIMAL_PLACES = 2;
    /// Values outside ±(2^53 - 1) cannot round-trip as a JSON number, so reject rather than store them silently.
    private static final BigDecimal NUMBER_MAX_MAGNITUDE = BigDecimal.valueOf(9_007_199_254_740_991L);

    /**
     * `\r\n` comes first in the alternation, so a CRLF pair matches as one break and becomes one
     * space rather than two.
     */
    private static final String LINE_BREAKS = "\\r\\n|\\r|\\n";

    /// An accepted value in normalised canonical form, or the [error] code explaining why the value
    /// was refused. A `null` [value] with no [error] is a clear.
    public record Result(JsonNode value, ShredReviewError.Code error) {

        public static Result clear() {
            return new Result(null, null);
        }

        public static Result of(JsonNode value) {
            return new Result(value, null);
        }

        public static Result rejected(ShredReviewError.Code code) {
            return new Result(null, code);
        }

        /// True when the value clears the cell.
        public boolean isClear() {
            // A rejected result also has a null value, so the error must be checked too to tell a
            // clear from a refusal.
            return value == null && error == null;
        }

        public boolean isRejected() {
            return error != null;
        }
    }

    private ShredCellValueValidator() {
    }

    /// Validates and normalises [value] for [column]. A `null` or JSON-null value clears the cell.
    /// `formula` columns and unknown column types reject any non-null value.
    public static Result validate(ShredReportTemplate.Column column, JsonNode value) {
        // This runs before the type switch, so any column type can be cleared, including `formula`
        // and unknown types.
        if (value == null || value.isNull()) {
            return Result.clear();
        }
        return switch (column.getType()) {
            case "text" -> singleLine(value, TEXT_MAX_LENGTH);
            // The identity function keeps line breaks and surrounding whitespace; only blankness
            // and length are checked.
            case "longtext" -> text(value, LONGTEXT_MAX_LENGTH, Function.identity());
            // Only surrounding whitespace is removed; the content of the link is not checked
            // further.
            case "link" -> text(value, LINK_MAX_LENGTH, String::trim);
            case "number" -> number(value);
            case "date" -> date(value);
            // An accepted boolean is stored as the submitted node, unchanged.
            case "boolean" -> value.isBoolean() ? Result.of(value) : Result.rejected(ShredReviewError.Code.INVALID_VALUE);
            case "select" -> select(column, value);
            case "multiselect" -> multiselect(column, value);
            case "person" -> person(value);
            default -> Result.rejected(ShredReviewError.Code.INVALID_VALUE);
        };
    }

    /// A single-line prose value: line breaks collapse to one space, then trimmed. A value that is
    /// not a string, is blank, or exceeds [maxLength] is rejected.
    private static Result singleLine(JsonNode value, int maxLength) {
        // Example: `"  a\r\nb \n"` becomes `"  a b  "` after replacing breaks, then `"a b"` after
        // trimming.
        return text(value, maxLength, text -> text.replaceAll(LINE_BREAKS, " ").trim());
    }

    /// Normalises as text and stores that form, provided it is not blank and within [maxLength];
    /// otherwise the value is rejected.
    private static Result text(JsonNode value, int maxLength,
                               Function<String, String> normalise) {
        if (!value.isTextual()) {
            return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
        }
        // The blank and length checks apply to the normalised string, so the limit counts the
        // stored form in `String.length()` units, not the submitted text.
        String normalised = normalise.apply(value.asText());
        if (normalised.isBlank() || normalised.length() > maxLength) {
            return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
        }
        return Result.of(TextNode.valueOf(normalised));
    }

    /// A number to at most [NUMBER_MAX_DECIMAL_PLACES] decimal places, trailing zeros dropped to a
    /// canonical form: an integral value stores as an integer node (`52000`, not `52000.00`), anything
    /// with a fraction as a BigDecimal node. Text, JSON booleans, and anything outside the safe JSON
    /// range are rejected.
    private static Result number(JsonNode value) {
        // `isNumber` rules out numeric text and booleans, and the finiteness check keeps NaN and
        // infinities away from `decimalValue` below.
        if (!value.isNumber() || !Double.isFinite(value.doubleValue())) {
            return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
        }
        // Example: `52000.00` strips to `5.2E+4` with scale -3, so it stores as the long 52000;
        // `12.50` strips to `12.5` with scale 1 and stores as a decimal.
        BigDecimal number = value.decimalValue().stripTrailingZeros();
        if (number.scale() > NUMBER_MAX_DECIMAL_PLACES
                || number.abs().compareTo(NUMBER_MAX_MAGNITUDE) > 0) {
            return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
        }
        // `longValueExact` cannot throw here, because a scale of zero or less means the value is
        // integral and the magnitude check keeps it within long range.
        return Result.of(number.scale() <= 0
                ? LongNode.valueOf(number.longValueExact())
                : DecimalNode.valueOf(number));
    }

    private static Result date(JsonNode value) {
        if (!value.isTextual()) {
            return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
        }
        try {
            // Only an ISO local date string parses; the value is stored as the original text node,
            // because a successful parse proves it is already in that form.
            LocalDate.parse(value.asText());
            return Result.of(value);
        } catch (DateTimeParseException e) {
            return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
        }
    }

    /// A select value is one option's id. Anything that is not an integral id is rejected, and an id
    /// not in the column's option list is an unknown option.
    private static Result select(ShredReportTemplate.Column column, JsonNode value) {
        Integer optionId = optionId(value);
        if (optionId == null) {
            return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
        }
        // The option map is rebuilt from the column's values on each call.
        if (!optionPositions(column).containsKey(optionId)) {
            return Result.rejected(ShredReviewError.Code.UNKNOWN_OPTION);
        }
        // Stored as an int node whatever numeric node type was submitted, for example a long node
        // holding 5.
        return Result.of(IntNode.valueOf(optionId));
    }

    /// A multiselect value is a set of option ids: duplicates and non-ids are rejected, ids not in the
    /// column's option list are unknown options, and the stored order canonicalises to the column's
    /// option order rather than to the submitted order. An empty array clears the cell.
    private static Result multiselect(ShredReportTemplate.Column column, JsonNode value) {
        if (!value.isArray()) {
            return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
        }
        // An empty array is a clear before any option lookup, so it is accepted even for a column
        // with no options.
        if (value.isEmpty()) {
            return Result.clear();
        }
        Map<Integer, Integer> positions = optionPositions(column);
        Set<Integer> optionIds = new HashSet<>();
        for (JsonNode element : value) {
            Integer optionId = optionId(element);
            // The checks run element by element and return on the first failure. With 3 a known
            // option, `[3, 3]` fails as `INVALID_VALUE` on the second element. With 9 unknown,
            // `[9, "x"]` reports `UNKNOWN_OPTION` at the 9 before reaching the string.
            if (optionId == null || !optionIds.add(optionId)) {
                return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
            }
            if (!positions.containsKey(optionId)) {
                return Result.rejected(ShredReviewError.Code.UNKNOWN_OPTION);
            }
        }
        ArrayNode ordered = JsonNodeFactory.instance.arrayNode();
        // Example: options id 5 at position 0 and id 2 at position 1; a submitted `[2, 5]` is
        // stored as `[5, 2]`.
        optionIds.stream()
                .sorted(Comparator.comparing(positions::get))
                .forEach(ordered::add);
        return Result.of(ordered);
    }

    /// A person value is a set of raw name strings: names trim, and duplicates (compared
    /// case-insensitively), blanks or non-string elements are rejected. An empty array clears the cell.
    private static Result person(JsonNode value) {
        if (!value.isArray()) {
            return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
        }
        if (value.isEmpty()) {
            return Result.clear();
        }
        Set<String> seen = new HashSet<>();
        List<String> names = new ArrayList<>();
        for (JsonNode element : value) {
            // Blankness is tested on the raw text before trimming, so whitespace-only names are
            // rejected rather than stored as empty strings.
            if (!element.isTextual() || element.asText().isBlank()) {
                return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
            }
            String name = element.asText().trim();
            // The lower-cased, trimmed name is the duplicate key, so `["X", " x "]` is rejected.
            // Accepted names keep their submitted case and order.
            if (!seen.add(name.toLowerCase(Locale.ROOT))) {
                return Result.rejected(ShredReviewError.Code.INVALID_VALUE);
            }
            names.add(name);
        }
        ArrayNode normalised = JsonNodeFactory.instance.arrayNode();
        names.forEach(normalised::add);
        return Result.of(normalised);
    }

    /// The distinct, order-preserving set of person names referenced by a stored person [value].
    /// Non-string elements are skipped; a missing or non-array value yields an empty set.
    public static Set<String> personNames(JsonNode value) {
        // Unlike `person`, nothing is trimmed or case-folded here; only exact repeats collapse,
        // and the first occurrence keeps its place.
        Set<String> names = new LinkedHashSet<>();
        if (value != null && value.isArray()) {
            for (JsonNode element : value) {
                if (element.isTextual()) {
                    names.add(element.asText());
                }
            }
        }
        return names;
    }

    /**
     * `2.0` as a floating node is not integral and yields null. So does `3000000000`, which cannot
     * convert to int. A null here is what callers turn into `INVALID_VALUE`.
     */
    private static Integer optionId(JsonNode value) {
        return value.isNumber() && value.isIntegralNumber() && value.canConvertToInt()
                ? value.intValue()
                : null;
    }

    private static Map<Integer, Integer> optionPositions(ShredReportTemplate.Column column) {
        // If two options share an id, the first option's position wins instead of `toMap` throwing
        // on the duplicate key.
        return column.getValues().stream()
                .collect(Collectors.toMap(
                        ShredReportTemplate.ColumnValue::getId,
                        ShredReportTemplate.ColumnValue::getPosition,
                        (first, second) -> first));
    }
}
