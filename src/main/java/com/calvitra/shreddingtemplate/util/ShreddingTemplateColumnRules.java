/*
 * Holds the allowed spellings and limits for a layout column's type, number format, custom unit
 * and group size as shared constants, plus one check on a free-text custom unit. Every set is
 * matched exactly and case-sensitively, and the unit check is the only logic here.
 */
package com.calvitra.shreddingtemplate.util;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * The spellings of a column's type, format, and grouping — the field values a layout's column is allowed to carry.
 */
public final class ShreddingTemplateColumnRules {

    private ShreddingTemplateColumnRules() {
        // can't instantiate
    }

    /** The column types a layout's column may carry. */
    public static final Set<String> COLUMN_TYPES = Set.of("text", "longtext", "link", "number", "select", "multiselect", "person", "date",
            "boolean", "formula");

    /** The derived-column type — its values are calculated from a formula. */
    public static final String FORMULA_TYPE = "formula";

    /** The select types, single- and multi-valued. */
    public static final Set<String> SELECT_TYPES = Set.of("select", "multiselect");

    /** The types that carry a numeric display format. */
    public static final Set<String> NUMBER_FORMAT_TYPES = Set.of("number", "formula");

    /** The number display spellings — {@code custom} adds a unit. */
    public static final Set<String> NUMBER_FORMATS = Set.of("number", "percent", "currency", "custom", "none");

    /** The number format that adds a unit to the raw number. */
    public static final String CUSTOM_FORMAT = "custom";

    /** Whether a custom number unit reads before or after its number. */
    public static final Set<String> UNIT_POSITIONS = Set.of("before", "after");

    /** The longest a custom number unit may be. */
    public static final int MAX_NUMBER_UNIT_LENGTH = 32;

    /** The fewest columns a group carries. */
    public static final int MIN_GROUP_MEMBERS = 2;

    // A unit is free-form, so it rejects control characters, surrogates, and the non-character code points U+FFFE and U+FFFF —
    // leaving the symbols (￠, ￥) a currency wants as ordinary text.
    private static final Pattern UNIT_UNSAFE_CHARACTER = Pattern.compile("[\\p{Cntrl}\\p{Cs}\\x{FFFE}\\x{FFFF}]");

    /**
     * Whether a custom unit is safe and well-formed to store and render.
     * Null, blank, too long, or carrying a control, surrogate or non-character code point is invalid.
     * Symbols like ￠ and ￥ are allowed.
     */
    public static boolean isValidNumberUnit(String unit) {
        // The checks short-circuit left to right, so null never reaches isBlank. A unit of only
        // whitespace such as "  " fails. Length counts UTF-16 units, so a 33-unit string fails.
        // find() rejects an unsafe character anywhere in the string, so "kg\n" fails though "kg"
        // passes.
        return unit != null && !unit.isBlank() && unit.length() <= MAX_NUMBER_UNIT_LENGTH && !UNIT_UNSAFE_CHARACTER
                .matcher(unit)
                    .find();
    }

}
