/*
 * Holds the numeric limits as constants. The checker rejects a formula only when a count goes
 * above a limit, so a count equal to a limit is still allowed.
 */
package com.calvitra.shredformula.check;

/**
 * The formula limits in one place.
 */
public final class FormulaLimits {

    /** Maximum values in a single function. */
    public static final int MAX_VALUES_PER_FUNCTION = 50;

    /** Maximum depth of nested brackets and functions, for example {@code (((((...))))}. */
    public static final int MAX_NESTING_DEPTH = 10;

    /** Maximum formula length in characters. */
    public static final int MAX_TOTAL_FORMULA_LENGTH = 100_000;

    private FormulaLimits() {
    }
}
