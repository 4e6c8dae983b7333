/*
 * Pairs an error code with its message; the of factory formats the message once, from the code's
 * template and the given arguments.
 */
package com.calvitra.shredformula.check;

/**
 * A single formula problem, in plain English. {@link #code()} is for branching in code;
 * {@link #message()} is what a user sees.
 */
public record FormulaFault(FormulaErrorCode code, String message) {

    static FormulaFault of(FormulaErrorCode code, Object... arguments) {
        return new FormulaFault(code, code.message(arguments));
    }
}
