/*
 * Immutable token holding its kind, its lexed text and its start offset; is compares kinds by
 * identity.
 */
package com.calvitra.shredformula.lexer;

/** One lexed unit of a formula; {@code offset} locates it in the original text. */
public record FormulaToken(FormulaTokenKind kind, String text, int offset) {

    public boolean is(final FormulaTokenKind expected) {
        return kind == expected;
    }
}
