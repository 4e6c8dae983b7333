/*
 * Enum of failure message templates, each filled through String.format with at most one column
 * name.
 */
package com.calvitra.shredformula.calc;

/**
 * The wording of a formula column's failure messages — for its own failure, and for a formula that reads one
 * {@linkplain #INPUT_CANNOT_BE_WORKED_OUT that already failed}. A message's dynamic part is at most a single placeholder.
 */
public enum FormulaResultMessage {

    /** A formula column saw its own divide by zero, naming the divisor column it hit. */
    DIVIDE_BY_ZERO("Can't divide by zero: \"%s\" is 0 on this row."),

    /** A formula column reading a column that itself failed, naming that input. */
    INPUT_CANNOT_BE_WORKED_OUT("Can't work this out: \"%s\" can't divide by zero on this row."),

    /** A formula column's divide by zero or non-finite result, not naming a column. */
    DIVIDE_BY_ZERO_ON_ROW("Can't divide by zero on this row.");

    /**
     * Format template, in which %s marks where the column name goes.
     */
    private final String template;

    FormulaResultMessage(String template) {
        this.template = template;
    }

    /** Fills the placeholder, if any; {@code argument} is the column the message is about. */
    public String message(String argument) {
        // String.format ignores an argument the template doesn't use, so DIVIDE_BY_ZERO_ON_ROW
        // reads the same whatever is passed. A null argument for %s prints as "null".
        return String.format(template, argument);
    }

}
