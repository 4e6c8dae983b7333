/*
 * Wire form of a FormulaResult: a state string plus either a number or a message. Null fields are
 * left out of the JSON by the NON_NULL rule.
 */
package com.calvitra.shredformula.calc;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One calculated formula column on a row, tagged by {@link #state} — {@code value} carries the {@link #value() number} to show,
 * {@code blank} leaves it empty, and {@code error} carries a calculation failure's {@link #message() message}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record FormulaResultDto(String state, Double value, String message) {

    public static final String VALUE = "value";
    public static final String BLANK = "blank";
    public static final String ERROR = "error";

    /** Reads a {@link FormulaResult} as its wire form. */
    public static FormulaResultDto of(FormulaResult result) {
        // Example: Value(3.0) becomes {"state":"value","value":3.0}, and a failure becomes state
        // error with its formatted message.
        if (result instanceof FormulaResult.Value value) {
            return new FormulaResultDto(VALUE, value.number(), null);
        }
        if (result instanceof FormulaResult.Failure failure) {
            return new FormulaResultDto(ERROR, null, failure.message());
        }
        // BLANK, or any other case, gives the state blank alone.
        return new FormulaResultDto(BLANK, null, null);
    }

}
