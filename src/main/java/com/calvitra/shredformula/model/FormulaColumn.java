/*
 * Immutable column record whose two predicates defer to its type: numeric for number or formula
 * columns, formula only for FORMULA.
 */
package com.calvitra.shredformula.model;

/**
 * One worksheet column of interest: its ref, its display name, what type it is,
 * and — for formula columns — the raw expression.
 */
public record FormulaColumn(String ref, String name, FormulaColumnType type, String formula) {

    /** This column can be part of a calculation. */
    public boolean isNumeric() {
        // Throws NullPointerException if type is null.
        return type.isNumeric();
    }

    /** This column holds a formula expression of its own. */
    public boolean isFormula() {
        return type == FormulaColumnType.FORMULA;
    }
}
