/*
 * Classifies columns by a column-type string into number, formula or other, where only other is
 * left out of calculations.
 */
package com.calvitra.shredformula.model;

/**
 * What a column can be used as in a calculation: a number, a formula, or
 * anything else ({@link #OTHER}), which cannot take part in a calculation.
 */
public enum FormulaColumnType {
    NUMBER,
    FORMULA,
    OTHER;

    private static final String NUMBER_COLUMN_TYPE = "number";
    private static final String FORMULA_COLUMN_TYPE = "formula";

    /** Maps a column-type string; unknown or missing types are {@link #OTHER}. */
    public static FormulaColumnType fromColumnType(final String columnType) {
        // Calling equals on the constant makes a null input fall through to OTHER instead of
        // throwing; matching is exact and case-sensitive, so Number gives OTHER.
        if (NUMBER_COLUMN_TYPE.equals(columnType)) {
            return NUMBER;
        }
        if (FORMULA_COLUMN_TYPE.equals(columnType)) {
            return FORMULA;
        }
        return OTHER;
    }

    /** A number or a formula column can be part of a numeric calculation. */
    public boolean isNumeric() {
        return this != OTHER;
    }
}
