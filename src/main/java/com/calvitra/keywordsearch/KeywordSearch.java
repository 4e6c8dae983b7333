/*
 * The keyword search language of the opportunity searches and its translation to a PostgreSQL
 * tsquery. Space-separated terms must all match, "+term" is a mandatory term, "-term" excludes,
 * "a | b" matches either, parentheses group and "quoted phrases" match words in sequence. Words are
 * lowercased and split at anything that is not a letter or digit (so "cyber-security" is the
 * phrase cyber, security).
 */
package com.calvitra.keywordsearch;

import com.calvitra.keywordsearch.exception.KeywordSearchParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each call tokenizes and parses afresh with no shared state, so validate and toTsQuery apply the
 * same grammar and differ only in whether a failure throws or yields null.
 */
public final class KeywordSearch {

    private KeywordSearch() {
    }

    /** Refuses an expression that cannot be parsed (unbalanced parentheses or quotes, dangling |). */
    public static void validate(String keywords) throws KeywordSearchParseException {
        if (keywords == null || keywords.isBlank()) {
            return;
        }
        // The parse result is discarded and only the exception counts, so an expression holding no
        // words, such as ",", passes validation.
        new Parser(tokenize(keywords)).parse();
    }

    /** The tsquery text for the expression; null when it is blank, holds no words or cannot be parsed. */
    public static String toTsQuery(String keywords) {
        if (keywords == null || keywords.isBlank()) {
            return null;
        }
        try {
            String query = new Parser(tokenize(keywords)).parse();
            // A parse holding only punctuation, for example ",", returns null here and never an
            // empty query.
            return query == null || query.isBlank() ? null : query;
        } catch (KeywordSearchParseException e) {
            return null;
        }
    }

    private enum Kind { WORD, PHRASE, OPEN, CLOSE, OR, PLUS, MINUS }

    private record Token(Kind kind, String text) {
    }

    /**
     * '+' and '-' count as operators only at the start, after whitespace or after '('; elsewhere
     * they stay inside a word, as in "a-b".
     */
    private static List<Token> tokenize(String input) throws KeywordSearchParseException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                tokens.add(new Token(Kind.OPEN, "("));
                i++;
            } else if (c == ')') {
                tokens.add(new Token(Kind.CLOSE, ")"));
                i++;
            } else if (c == '|') {
                tokens.add(new Token(Kind.OR, "|"));
                i++;
            } else if ((c == '+' || c == '-') && (i == 0 || Character.isWhitespace(input.charAt(i - 1))
                    || input.charAt(i - 1) == '(')) {
                tokens.add(new Token(c == '+' ? Kind.PLUS : Kind.MINUS, String.valueOf(c)));
                i++;
            } else if (c == '"') {
                // A phrase runs to the next quote and has no escape, so a phrase can never contain
                // a quote.
                int end = input.indexOf('"', i + 1);
                if (end < 0) {
                    throw new KeywordSearchParseException("A quoted phrase is not closed");
                }
                tokens.add(new Token(Kind.PHRASE, input.substring(i + 1, end)));
                i = end + 1;
            } else {
                int start = i;
                // A word ends at whitespace or at any of ( ) | or a quote, so "a(b" yields WORD a,
                // OPEN, WORD b.
                while (i < input.length() && !Character.isWhitespace(input.charAt(i))
                        && "()|\"".indexOf(input.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, input.substring(start, i)));
            }
        }
        return tokens;
    }

    /** Recursive descent over the tokens; each method returns tsquery text or null when it holds no words. */
    private static final class Parser {
        private final List<Token> tokens;
        private int pos;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        String parse() throws KeywordSearchParseException {
            // Only a stray ')' can be left over, because and() stops at CLOSE and or() consumes
            // every '|'; for example, "a)" fails with Unexpected ')'.
            String query = or();
            if (pos < tokens.size()) {
                throw new KeywordSearchParseException("Unexpected '" + tokens.get(pos).text() + "'");
            }
            return query;
        }

        private String or() throws KeywordSearchParseException {
            List<String> parts = new ArrayList<>();
            parts.add(and());
            while (peek(Kind.OR)) {
                pos++;
                // Refuses a '|' that ends the input, is doubled, or comes before ')', so both "a
                // |" and "a || b" fail.
                if (pos >= tokens.size() || peek(Kind.OR) || peek(Kind.CLOSE)) {
                    throw new KeywordSearchParseException("'|' needs a term on both sides");
                }
                parts.add(and());
            }
            // Catches a leading '|', as in "| a". Later null parts, which come from terms with no
            // words, are dropped instead, so "a | ," gives 'a'.
            if (parts.get(0) == null && parts.size() > 1) {
                throw new KeywordSearchParseException("'|' needs a term on both sides");
            }
            List<String> present = parts.stream().filter(p -> p != null).toList();
            if (present.isEmpty()) {
                return null;
            }
            // Example: for "a b | c", and() gives ('a' & 'b'), and this line returns (('a' & 'b')
            // | 'c').
            return present.size() == 1 ? present.get(0) : "(" + String.join(" | ", present) + ")";
        }

        private String and() throws KeywordSearchParseException {
            List<String> parts = new ArrayList<>();
            // Adjacent terms are ANDed; the loop stops at '|' or ')' and leaves those tokens to
            // or() and primary().
            while (pos < tokens.size() && !peek(Kind.OR) && !peek(Kind.CLOSE)) {
                String unary = unary();
                if (unary != null) {
                    parts.add(unary);
                }
            }
            if (parts.isEmpty()) {
                return null;
            }
            return parts.size() == 1 ? parts.get(0) : "(" + String.join(" & ", parts) + ")";
        }

        private String unary() throws KeywordSearchParseException {
            boolean negate = false;
            if (peek(Kind.PLUS)) {
                pos++;
            } else if (peek(Kind.MINUS)) {
                negate = true;
                pos++;
            }
            // Reached when '+' or '-' ends the input, as in "a -".
            if (pos >= tokens.size()) {
                throw new KeywordSearchParseException("'+' or '-' must be followed by a term");
            }
            String primary = primary();
            // A term with no words, even if negated as in "- ,", disappears entirely rather than
            // leaving a bare '!'.
            if (primary == null) {
                return null;
            }
            // "-spam" becomes !'spam', the tsquery negation.
            return negate ? "!" + primary : primary;
        }

        private String primary() throws KeywordSearchParseException {
            // pos advances before the switch, so every branch, including the error, has already
            // consumed this token.
            Token token = tokens.get(pos++);
            switch (token.kind()) {
                case WORD:
                case PHRASE:
                    return phrase(token.text());
                case OPEN:
                    String inner = or();
                    if (!peek(Kind.CLOSE)) {
                        throw new KeywordSearchParseException("A '(' is not closed");
                    }
                    pos++;
                    // This is checked after the ')' is consumed, so "()" reports empty parentheses
                    // rather than an unclosed one.
                    if (inner == null) {
                        throw new KeywordSearchParseException("Empty parentheses");
                    }
                    // An inner result that is already wrapped, such as ('a' & 'b'), is not wrapped
                    // again, while "(a)" becomes ('a').
                    return inner.startsWith("(") ? inner : "(" + inner + ")";
                default:
                    throw new KeywordSearchParseException("Unexpected '" + token.text() + "'");
            }
        }

        private boolean peek(Kind kind) {
            return pos < tokens.size() && tokens.get(pos).kind() == kind;
        }
    }

    /** The words of the text as one lexeme or a phrase of lexemes; null when it holds no word. */
    private static String phrase(String text) {
        List<String> words = new ArrayList<>();
        // Splits on runs of characters that are neither Unicode letters nor digits; a leading
        // separator yields an empty first element, which is skipped. "Foo.Bar 2" gives ('foo' <->
        // 'bar' <-> '2').
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                // Only letters and digits survive the split, so a single quote can never appear
                // inside a quoted lexeme.
                words.add("'" + word + "'");
            }
        }
        if (words.isEmpty()) {
            return null;
        }
        // <-> requires the words to be adjacent and in this order.
        return words.size() == 1 ? words.get(0) : "(" + String.join(" <-> ", words) + ")";
    }
}
