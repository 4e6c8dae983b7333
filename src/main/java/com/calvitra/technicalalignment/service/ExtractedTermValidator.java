/*
 * Checks a term the extraction model returned before it is stored: it must look like a term
 * (2 to 100 characters, at most 8 words, at least one letter, not a sentence) and it must occur in
 * the text it was extracted from, compared case-insensitively with whitespace collapsed.
 */
package com.calvitra.technicalalignment.service;

import java.util.Locale;

public final class ExtractedTermValidator {

    static final int MIN_LENGTH = 2;
    static final int MAX_LENGTH = 100;
    static final int MAX_WORDS = 8;

    private ExtractedTermValidator() {
    }

    public static boolean hasValidShape(String term) {
        if (term == null) {
            return false;
        }
        String trimmed = term.trim();
        if (trimmed.length() < MIN_LENGTH || trimmed.length() > MAX_LENGTH) {
            return false;
        }
        if (trimmed.split("\\s+").length > MAX_WORDS || !trimmed.matches(".*\\p{L}.*")) {
            return false;
        }
        // A full stop followed by more text reads as a sentence, not a term.
        return !trimmed.matches(".*[.!?]\\s+\\S.*");
    }

    public static boolean isPresentInText(String term, String text) {
        if (term == null || text == null) {
            return false;
        }
        return normalise(text).contains(normalise(term));
    }

    private static String normalise(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
