/*
 * Locates an acronym inside a paragraph by scanning the paragraph with ACRONYM_PATTERN and
 * comparing each match's core text, so plural or possessive suffixes do not stop a match.
 */
package com.calvitra.acronym;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds where an acronym sits inside a paragraph from the acronym text alone. Occurrences are matched
 * through the acronym pattern against the paragraph text, so the index lands exactly on the acronym.
 */
public final class AcronymLocator {

    // the acronym followed by an optional s, es, 's or comma
    public static final Pattern ACRONYM_PATTERN =
            Pattern.compile("([A-Z][A-Za-z0-9&|/-]*[A-Z0-9])(s|es|'s|,)?\\b");

    private static final int NOT_FOUND = -1;

    private AcronymLocator() {
        throw new IllegalStateException("Utility class");
    }

    /** Index of the acronym in the paragraph, or {@value NOT_FOUND} when it is not present. */
    public static int indexIn(String paragraph, String acronym) {
        if (paragraph == null || acronym == null) {
            return NOT_FOUND;
        }
        Matcher matcher = ACRONYM_PATTERN.matcher(paragraph);
        while (matcher.find()) {
            // Only group 1 is compared, so in "CPUs" the core "CPU" matches and the index points
            // at the "C"; the first equal match wins, and an acronym merely contained in a longer
            // one is skipped.
            if (acronym.equals(matcher.group(1))) {
                return matcher.start(1);
            }
        }
        return NOT_FOUND;
    }
}
