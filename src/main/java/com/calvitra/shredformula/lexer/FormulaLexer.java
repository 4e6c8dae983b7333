/*
 * Turns formula text into tokens by scanning left to right with a cursor; each step consumes
 * whitespace, a braced reference, one structural or operator character, or else a run of other
 * text up to the next such boundary. The cursor and token list are per-instance state, so tokenize
 * builds a fresh lexer for every call and returns an unmodifiable copy. Each token records the
 * offset where it starts.
 */
package com.calvitra.shredformula.lexer;

import com.calvitra.shredformula.model.FormulaOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits a formula body into tokens in one forward pass. Column references
 * {@code {ref}} are recognised before anything else looks at their
 * contents, so identifiers with spaces or operators survive. Malformed input
 * never fails here: an unclosed reference or an unknown character becomes part
 * of a {@link FormulaTokenKind#NAME} token.
 */
public final class FormulaLexer {

    /**
     * A run is a number only if it is wholly digits with an optional fraction: 3, 3., 3.5 and .5
     * match, 1.2.3 does not.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d*)?|\\.\\d+");
    private static final Pattern FUNCTION_NAME = Pattern.compile("[A-Za-z_]\\w*");
    private static final char REF_OPEN = '{';
    private static final char REF_CLOSE = '}';
    private static final char OPEN = '(';
    private static final char CLOSE = ')';
    private static final char COMMA = ',';

    private final String text;
    private final List<FormulaToken> tokens = new ArrayList<>();
    private int position;

    private FormulaLexer(final String text) {
        this.text = text;
    }

    public static List<FormulaToken> tokenize(final String formula) {
        // Null is treated as empty text, giving no tokens.
        return new FormulaLexer(formula == null ? "" : formula).run();
    }

    private List<FormulaToken> run() {
        while (position < text.length()) {
            readNext();
        }
        return List.copyOf(tokens);
    }

    private void readNext() {
        char current = text.charAt(position);

        if (Character.isWhitespace(current)) {
            position++;
        } else if (!readColumnReference() && !readSingleCharacter(current)) {
            readRun();
        }
    }

    /** A closed {@code {ref}} reference; a lone, unclosed {@code {} falls through to the unknown run. */
    private boolean readColumnReference() {
        if (!hasClosedReferenceAt(position)) {
            return false;
        }
        // Takes the first closing brace after the opening one, so references cannot nest: {a{b}c}
        // gives the ref a{b and leaves c} as a later NAME run.
        int close = text.indexOf(REF_CLOSE, position + 1);
        // Ref text is trimmed, so { a } and {a} give the same ref; the offset points at the
        // opening brace.
        add(FormulaTokenKind.COLUMN_REF, text.substring(position + 1, close).trim(), position);
        position = close + 1;
        return true;
    }

    /** Parentheses, commas and operators. */
    private boolean readSingleCharacter(final char current) {
        FormulaTokenKind kind = singleCharacterKind(current);
        if (kind == null) {
            return false;
        }
        add(kind, String.valueOf(current), position);
        position++;
        return true;
    }

    /** Everything else reads until a boundary — this is how identifiers keep their spaces. */
    private void readRun() {
        int start = position;
        // Always consumes at least one character, so a run can never stall the loop in run.
        position++;
        while (position < text.length() && !endsRun(position)) {
            position++;
        }
        // Leading whitespace was skipped already; strip drops whitespace before the boundary.
        // Example: net sales + 1 gives NAME net sales, OPERATOR +, NUMBER 1.
        String run = text.substring(start, position).strip();
        add(kindOfRun(run), run, start);
    }

    private boolean endsRun(final int index) {
        // Whitespace does not end a run, which is how names keep inner spaces, and a lone brace
        // with no closing brace is swallowed into the run.
        return singleCharacterKind(text.charAt(index)) != null || hasClosedReferenceAt(index);
    }

    private FormulaTokenKind kindOfRun(final String run) {
        if (NUMBER.matcher(run).matches()) {
            return FormulaTokenKind.NUMBER;
        }
        // position already sits at the boundary after the run, so this looks at what follows it.
        // Example: round ( makes round a WORD_CALL, while round at the end of text is a NAME.
        if (FUNCTION_NAME.matcher(run).matches() && nextNonWhitespaceAt(position) == OPEN) {
            return FormulaTokenKind.WORD_CALL;
        }
        return FormulaTokenKind.NAME;
    }

    /** A {@code {} with a closing brace somewhere ahead — what separates a real reference from stray braces. */
    private boolean hasClosedReferenceAt(final int index) {
        // indexOf gives -1 when no closing brace follows, which makes the comparison false.
        return text.charAt(index) == REF_OPEN && text.indexOf(REF_CLOSE, index + 1) > index;
    }

    private char nextNonWhitespaceAt(final int from) {
        int index = from;
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        // The zero char is returned at end of text, which never equals OPEN.
        return index < text.length() ? text.charAt(index) : 0;
    }

    private static FormulaTokenKind singleCharacterKind(final char character) {
        if (character == OPEN) {
            return FormulaTokenKind.OPEN;
        }
        if (character == CLOSE) {
            return FormulaTokenKind.CLOSE;
        }
        if (character == COMMA) {
            return FormulaTokenKind.COMMA;
        }
        // Typeset operator characters count as OPERATOR too; the token text keeps the character as
        // written.
        return FormulaOperator.fromSymbol(character).isPresent() ? FormulaTokenKind.OPERATOR : null;
    }

    private void add(final FormulaTokenKind kind, final String tokenText, final int offset) {
        tokens.add(new FormulaToken(kind, tokenText, offset));
    }
}
