/*
 * Carries the result of one check: the parsed tree plus at most one fault, where a null fault
 * means the formula passed. The factories are package-private, so only this package creates
 * outcomes, and the tree is null only after a syntax fault.
 */
package com.calvitra.shredformula.check;

import com.calvitra.shredformula.ast.FormulaNode;

import java.util.Optional;

/**
 * The outcome of {@link FormulaChecker#check} — whether a formula is usable, and if not, the
 * first fault. Call {@link #isValid()} to see which it is.
 */
public record FormulaCheckOutcome(FormulaNode tree, FormulaFault fault) {

    static FormulaCheckOutcome passed(FormulaNode tree) {
        return new FormulaCheckOutcome(tree, null);
    }

    static FormulaCheckOutcome failed(FormulaNode tree, FormulaFault fault) {
        return new FormulaCheckOutcome(tree, fault);
    }

    /** {@code true} if the formula is usable; {@code false} if {@link #fault()} is set. */
    public boolean isValid() {
        return fault == null;
    }

    /** The first fault, if any. Same information as {@link #fault()} when present. */
    public Optional<FormulaFault> faultIfAny() {
        return Optional.ofNullable(fault);
    }
}
