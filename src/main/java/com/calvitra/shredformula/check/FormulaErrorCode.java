/*
 * Lists every fault code with its user-facing message template. @Getter exposes the raw template,
 * and message fills the %s placeholders with String.format. A template with placeholders needs
 * that many arguments, since String.format throws when one is missing and ignores extras.
 */
package com.calvitra.shredformula.check;

import lombok.Getter;

/**
 * The fixed vocabulary of formula errors the checker can raise. Each message says what is wrong,
 * and what to do instead.
 */
@Getter
public enum FormulaErrorCode {
    UNKNOWN_COLUMN("We can't find a Number or Formula column called \"%s\"."),
    WRONG_COLUMN_TYPE("\"%s\" isn't a Number or Formula column, so a formula can't use it."),
    UNKNOWN_FUNCTION("There's no function called \"%s\". Use SUM, AVERAGE, MIN, MAX, ROUND or ABS."),
    CONSTANT_NOT_ALLOWED("Formulas can't include typed numbers. Use a Number column instead."),
    UNCLOSED_BRACKET("There's an opening bracket with no closing one."),
    UNOPENED_BRACKET("There's a closing bracket with no opening one."),
    MISSING_VALUE("A value is missing between commas, or after the last one."),
    OPERATOR_NEEDS_VALUES("\"%s\" needs a value on each side."),
    ABS_TAKES_ONE_VALUE("ABS takes one value."),
    ROUND_ARGUMENTS("ROUND takes a value and, optionally, decimal places."),
    /**
     * This placeholder has no quotes around it, so the argument appears bare, as in SUM needs at
     * least one value.
     */
    TOO_FEW_VALUES("%s needs at least one value."),
    SELF_REFERENCE("\"%s\" can't use itself."),
    /**
     * Takes two arguments in order: the column found on the loop first, then the column being
     * edited.
     */
    LOOP("This would go round in a loop: \"%s\" already uses \"%s\"."),
    ROUND_PLACES("ROUND can round to a whole number, 1 or 2 decimal places."),
    MISSING_OPERATOR("An operator is missing before \"%s\"."),
    COMMA_OUTSIDE_FUNCTION("A comma can only separate the values of a function."),
    FORMULA_EMPTY("Enter a formula."),
    /**
     * The numbers here are typed out, so they match FormulaLimits only while those constants stay
     * 50 and 10.
     */
    TOO_COMPLEX("This formula is too long. Use at most 50 values in a function and 10 levels of brackets.");

    private final String messageTemplate;

    FormulaErrorCode(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    /** The message with any placeholders filled in. */
    public String message(Object... arguments) {
        return String.format(messageTemplate, arguments);
    }

}
