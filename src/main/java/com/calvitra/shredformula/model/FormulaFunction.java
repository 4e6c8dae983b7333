/*
 * Closed set of formula functions, each with its allowed count of values and whether a places
 * argument is accepted, found by case-insensitive name lookup.
 */
package com.calvitra.shredformula.model;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The functions of the formula language — a closed set, like the operators.
 */
@Getter
@RequiredArgsConstructor
public enum FormulaFunction {
    /**
     * Bounds are inclusive: SUM takes one to fifty values, while ROUND takes exactly one value
     * plus, through acceptsPlaces, an optional places argument.
     */
    SUM(1, 50, false),
    AVERAGE(1, 50, false),
    MIN(1, 50, false),
    MAX(1, 50, false),
    ROUND(1, 1, true),
    ABS(1, 1, false);

    private final int minValues;
    private final int maxValues;
    /** Supports the optional second value: ROUND(x, places). */
    private final boolean acceptsPlaces;

    /** Case-insensitive lookup of a language function by name. */
    public static Optional<FormulaFunction> fromName(final String name) {
        if (name == null) {
            return Optional.empty();
        }
        // Trimming and upper-casing with a fixed locale lets a padded lower-case round find ROUND
        // whatever the default locale is.
        String upperName = name.trim().toUpperCase(Locale.ROOT);
        return Arrays.stream(values())
            .filter(function -> function.name().equals(upperName))
            .findFirst();
    }
}
