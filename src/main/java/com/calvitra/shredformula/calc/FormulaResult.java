/*
 * Sealed result of one formula column on one row, with three cases: a number, nothing to show, or
 * a failure carrying a message kind and its single argument.
 */
package com.calvitra.shredformula.calc;

/**
 * The outcome of calculating a formula column for one row: a {@link Value}, a {@link Blank} where there's nothing to show, or a
 * {@link Failure} the author must act on, such as dividing by zero, which says what went wrong.
 */
public sealed interface FormulaResult {

    /** A column's result, a number. */
    record Value(double number) implements FormulaResult {
    }

    /**
     * A formula column with nothing to show.
     */
    record Blank() implements FormulaResult {
    }

    /**
     * A formula outcome the author must act on — dividing by zero, not merely missing data. {@link #reason()} fixes the message and
     * {@link #argument()} the one placeholder it takes, so the wording stays single-sourced.
     */
    record Failure(FormulaResultMessage reason, String argument) implements FormulaResult {

        /** The message this reads by, in its wording. */
        public String message() {
            // The text is built on each call from the enum's template and the argument.
            return reason.message(argument);
        }

    }

    /**
     * Shared instance, so callers can return BLANK without allocating; as a record, any Blank
     * equals it.
     */
    Blank BLANK = new Blank();

}
