/*
 * Builds Excel number-format pattern strings for shred columns and counts how many decimals a cell
 * should show. Callers pick pattern, formulaPattern or formulaWholeNumberPattern by column kind
 * and decimal source. Each builds a body of digit placeholders and hands it to patternFor, which
 * wraps it by the column's number format in a percent sign, a currency prefix or a custom unit.
 * Symbols and units are stripped of XML-invalid characters and escaped into quoted literals before
 * they join a pattern. decimalPlaces supplies the count that pattern uses for non-formula cells,
 * deriving it from the value itself.
 */
package com.calvitra.nextgen.service.shredding.export;

import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Resolves the Excel number-format pattern for a shred term column by its number format, the
 * decimal places to show and the shred's default currency symbol. Thousands separators are built
 * into every pattern.
 *
 * <p>Patterns return {@code null} when the column's number format is not one of the known formats —
 * the caller treats {@code null} as "no number format".
 */
public final class ShredNumberFormat {

    /** Separator between the integer part and the decimal tail of a pattern. */
    private static final String DECIMAL_POINT = ".";

    /** A zero char in a pattern's decimal part; repeated once per decimal place. */
    private static final String ZERO = "0";

    /**
     * The most decimal places a non-formula value shows, and the places a currency value with a
     * fractional part is lifted to.
     */
    private static final int DEFAULT_DECIMAL_PLACES = 2;

    /** Format discriminators. */
    private static final String NUMBER = "number";
    private static final String PERCENT = "percent";
    private static final String CURRENCY = "currency";
    private static final String CUSTOM = "custom";
    /** The formula column type. */
    private static final String FORMULA = "formula";

    private ShredNumberFormat() {
    }

    /** The shared body + affix pattern behind every formatted column. */
    private static String patternFor(final ShredReportTemplate.Column column, final String currencySymbol, final String body) {
        String pattern = null;
        // A null number format reads as number; any string outside the four cases reaches default
        // and yields null.
        switch (format(column)) {
            // The bare body, e.g. #,##0.00 for two places.
            case NUMBER -> pattern = body;
            case PERCENT -> {
                // Example: body #,##0.## gives #,##0.##% for a formula, and #,##0.## followed by
                // the quoted literal "%" for any other column type.
                if (isFormula(column)) {
                    // A formula value is a raw ratio (0.6857), so the bare percent sign makes Excel
                    // display it ×100.
                    pattern = body + "%";
                } else {
                    // The stored value is already 0–100 (e.g. 50 shown "50%"), so the % is a quoted
                    // literal suffix and no ×100 conversion happens.
                    pattern = body + literal("%");
                }
            }
            // Example: symbol "$" with body #,##0.00 gives "$"#,##0.00;-"$"#,##0.00, with the
            // symbol quoted in both sections.
            case CURRENCY -> pattern = prefixedBySymbol(body, currencySymbol);
            // The unit and its position are read from the column itself, not passed in by the
            // caller.
            case CUSTOM -> pattern = withUnit(body, column.getNumberUnit(), column.getNumberUnitPosition());
            default -> { /* null: no number format */ }
        }
        return pattern;
    }

    /**
     * The pattern for a non-formula numeric column (or {@code null}), with {@code decimalPlaces} as
     * the number of decimals shown. A formula column uses {@link #formulaPattern} instead.
     */
    public static String pattern(final ShredReportTemplate.Column column, final String currencySymbol, final int decimalPlaces) {
        // Example: decimalPlaces 2 gives the body #,##0.00; zero or less gives #,##0.
        return patternFor(column, currencySymbol, body(decimalPlaces));
    }

    /**
     * The pattern for a formula column (or {@code null}): with {@code roundPlaces} fixed decimals when
     * the formula rounds at its top level, otherwise up to two optional decimals ({@code #,##0.##}).
     */
    public static String formulaPattern(final ShredReportTemplate.Column column, final String currencySymbol,
                                        final Integer roundPlaces) {
        // Example: roundPlaces 0 gives #,##0 and 3 gives #,##0.000; null, as when the column has
        // no tree, keeps the optional-digit body #,##0.##.
        return patternFor(column, currencySymbol, roundPlaces == null ? "#,##0.##" : body(roundPlaces));
    }

    /**
     * A formula column's pattern with <b>no</b> decimal places ({@code #,##0}), for a value that
     * shows as a whole number.
     */
    public static String formulaWholeNumberPattern(final ShredReportTemplate.Column column, final String currencySymbol) {
        // Goes through the same wrapping as the others, so a currency or percent formula still
        // gets its symbol or sign.
        return patternFor(column, currencySymbol, "#,##0");
    }

    /**
     * Whether a formula column's value displays as a <b>percentage</b> (its {@code number_format}
     * resolves to {@code percent}). A blank {@code number_format} counts as {@code number}, so it
     * renders as an ordinary number.
     */
    public static boolean showsAsPercent(final ShredReportTemplate.Column column) {
        // A non-formula percent column returns false here even though it shows a percent suffix,
        // because its stored value is already scaled.
        return isFormula(column) && PERCENT.equals(format(column));
    }

    /**
     * A cell's decimal budget: its own decimal places (scale, clamped to 2), lifted to {@code 2} for a
     * CURRENCY value that has a fractional part, so cents are never shown as a single digit. Uses
     * {@code BigDecimal.valueOf} (the shortest round-trippable form) so a repeating binary double
     * reports a clean scale (0.066 → 3, not the ~50 the raw {@code BigDecimal(double)} would give).
     * A formula column shown as a percent scales the value by 100 first to count the displayed
     * value's own decimals.
     */
    public static int decimalPlaces(final ShredReportTemplate.Column column, final double rawValue) {
        // Example: a formula percent of 0.6857 is counted as 68.57, giving 2 decimals; a stored 50
        // on a non-formula percent column stays 50.
        final double shown = showsAsPercent(column) ? rawValue * 100 : rawValue;
        // stripTrailingZeros can give a negative scale (100 has scale -2), which max clamps to 0;
        // min caps at 2, so 0.066 with scale 3 yields 2. A currency 2.5 has scale 1 and is then
        // lifted to 2.
        final int decimals = Math.max(0, Math.min(BigDecimal.valueOf(shown).stripTrailingZeros().scale(),
                DEFAULT_DECIMAL_PLACES));
        // A currency amount with a fractional part shows both cent digits ("2.5" → "2.50"); a whole
        // amount (decimals == 0) is left bare. Other formats keep the value-derived count.
        return "currency".equals(format(column)) && decimals > 0 ? DEFAULT_DECIMAL_PLACES : decimals;
    }

    private static boolean isFormula(final ShredReportTemplate.Column column) {
        // A null type compares unequal, so such a column is never treated as a formula.
        return FORMULA.equals(column.getType());
    }

    private static String format(final ShredReportTemplate.Column column) {
        // Only null defaults to number; an empty or unrecognised string passes through unchanged.
        return Objects.requireNonNullElse(column.getNumberFormat(), NUMBER);
    }

    /** Thousands separators always; a decimal tail iff places > 0. */
    private static String body(final int decimalPlaces) {
        // Example: 0 gives #,##0 and 3 gives #,##0.000; a negative count also gives #,##0.
        return decimalPlaces <= 0 ? "#,##0" : "#,##0." + ZERO.repeat(decimalPlaces);
    }

    private static String prefixedBySymbol(final String body, final String symbol) {
        final String s = trimmed(symbol);
        // A blank or missing symbol leaves the body unwrapped, with no negative section.
        if (s.isEmpty()) {
            return body;
        }
        final String lit = literal(s);
        // The negative section puts the minus before the symbol.
        return lit + body + ";-" + lit + body;
    }

    private static String withUnit(final String body, final String unit, final String position) {
        final String u = trimmed(unit);
        if (u.isEmpty()) {
            return body;
        }
        // Example: unit "kg" before gives "kg "#,##0;"kg "-#,##0, so a negative shows as kg -5,
        // with the sign after the unit.
        if ("before".equals(position)) {
            final String lit = literal(u + " ");
            return lit + body + ";" + lit + "-" + body;
        }
        // Any other position, including null, appends the unit with a leading space in a single
        // section, e.g. #,##0" kg", leaving Excel's own minus placement.
        return body + literal(" " + u);
    }

    /** Null-coalesced, XML-sanitised, trimmed symbol/unit — it may land in a pattern. */
    private static String trimmed(final String value) {
        // Stripping runs before trim, so a value padded with control characters and spaces still
        // ends up with no outer spaces.
        return value == null
                ? ""
                : XML_INVALID.matcher(value).replaceAll("").trim();
    }

    /**
     * Control, surrogate and non-character code points are invalid in the workbook's XML, so they are
     * stripped from a configured currency symbol or custom unit before it reaches a pattern.
     */
    private static final Pattern XML_INVALID =
            Pattern.compile("[\\p{Cntrl}\\p{Cs}\\x{FFFE}\\x{FFFF}]");

    /**
     * A double-quoted Excel text literal: the text is split at each {@code "}, every non-empty part
     * is quoted, and the parts are joined with an escaped {@code \"}, so a quote in the text can never
     * terminate the literal early.
     */
    private static String literal(final String value) {
        // The -1 limit keeps trailing empty parts, so every quote in the text yields exactly one
        // joining escape. Example: a"b becomes "a"\""b", and a lone " becomes \" alone.
        return Arrays.stream(value.split("\"", -1))
                .map(part -> part.isEmpty() ? "" : "\"" + part + "\"")
                .collect(Collectors.joining("\\\""));
    }
}
