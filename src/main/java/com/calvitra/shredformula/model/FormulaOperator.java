/*
 * Closed set of binary operators, each with its ASCII symbol and a precedence where the higher
 * number binds tighter, so multiply and divide bind before add and subtract.
 */
package com.calvitra.shredformula.model;

import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The operators of the formula language — a closed set.
 * Typeset Unicode forms are accepted as input and map to the same operators.
 */
@Getter
@RequiredArgsConstructor
public enum FormulaOperator {
    ADD('+', 1),
    SUBTRACT('-', 1),
    MULTIPLY('*', 2),
    DIVIDE('/', 2);

    private static final char TYPESET_MINUS = '−';
    private static final char TYPESET_TIMES = '×';
    private static final char TYPESET_DIVIDE = '÷';

    private final char symbol;
    private final int precedence;

    /** The operator a single character denotes, if it is an operator at all. */
    public static Optional<FormulaOperator> fromSymbol(final char character) {
        // Each typeset character maps to the same constant as its ASCII form, so × and * both give
        // MULTIPLY and getSymbol always returns the ASCII form; any other character yields empty.
        return switch (character) {
            case '+' -> Optional.of(ADD);
            case '−', '-' -> Optional.of(SUBTRACT);
            case '×', '*' -> Optional.of(MULTIPLY);
            case '÷', '/' -> Optional.of(DIVIDE);
            default -> Optional.empty();
        };
    }
}
