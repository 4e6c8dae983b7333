/*
 * Token categories the lexer assigns; structural kinds carry their single character as text, while
 * refs, names, calls and numbers carry lexed text.
 */
package com.calvitra.shredformula.lexer;

/** What a lexed unit of a formula means before any parsing happens. */
public enum FormulaTokenKind {
    /** {@code {ref}} — inside the braces is opaque and may hold any characters. */
    COLUMN_REF,

    /** A loose run of text that is neither a number nor a call. */
    NAME,

    /** A word directly followed by {@code (}: a function name — an unknown one is still a call. */
    WORD_CALL,

    NUMBER,
    OPERATOR,
    OPEN,
    CLOSE,
    COMMA
}
