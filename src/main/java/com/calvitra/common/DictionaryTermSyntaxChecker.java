/*
 * Turns a dictionary term into the pattern that finds it in text. STRING terms match as a whole
 * phrase, WILDCARD terms let * stand for any run of word characters and ? for one, REGEX terms are
 * used as written. Phrases and wildcards only match at word boundaries, so "act" does not match in
 * "action". A case-insensitive term is lower-cased (callers search a lower-cased copy of the text)
 * and its pattern ignores case as well.
 */
package com.calvitra.common;

import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.enums.DictionaryTermType;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DictionaryTermSyntaxChecker {

    private static final String WORD_START = "(?<![\\p{L}\\p{N}_])";
    private static final String WORD_END = "(?![\\p{L}\\p{N}_])";
    private static final String WORD_CHARS = "[\\p{L}\\p{N}_'-]";
    private static final Pattern TOKENS = Pattern.compile("\\s+|\\S+");

    private DictionaryTermSyntaxChecker() {
    }

    /**
     * @throws java.util.regex.PatternSyntaxException for a REGEX term that is not a valid pattern
     */
    public static Pattern createSearchRegEx(DictionaryTerm term) {
        DictionaryTermType type = term.getDictionaryTermType() == null ? DictionaryTermType.STRING : term.getDictionaryTermType();
        boolean caseSensitive = term.isCaseSensitive();
        String name = caseSensitive ? term.getName() : term.getName().toLowerCase(Locale.ROOT);
        int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        return switch (type) {
            case REGEX -> Pattern.compile(name, flags);
            case WILDCARD -> Pattern.compile(WORD_START + wildcardToRegex(name) + WORD_END, flags);
            case STRING -> Pattern.compile(WORD_START + phraseToRegex(name) + WORD_END, flags);
        };
    }

    private static String phraseToRegex(String phrase) {
        return literalToRegex(phrase.trim());
    }

    /** Literal text, where any run of white space matches any run of white space. */
    private static String literalToRegex(String text) {
        StringBuilder regex = new StringBuilder();
        Matcher tokens = TOKENS.matcher(text);
        while (tokens.find()) {
            String token = tokens.group();
            regex.append(Character.isWhitespace(token.charAt(0)) ? "\\s+" : Pattern.quote(token));
        }
        return regex.toString();
    }

    private static String wildcardToRegex(String wildcard) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : wildcard.trim().toCharArray()) {
            if (c == '*' || c == '?') {
                if (!literal.isEmpty()) {
                    regex.append(literalToRegex(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? WORD_CHARS + "*" : WORD_CHARS);
            } else {
                literal.append(c);
            }
        }
        if (!literal.isEmpty()) {
            regex.append(literalToRegex(literal.toString()));
        }
        return regex.toString();
    }
}
