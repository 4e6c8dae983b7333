/*
 * Cleans paragraph text before analysis. Characters that cannot travel in JSON or XML (control
 * characters other than tab, line feed and carriage return, U+FFFE/U+FFFF and unpaired surrogates)
 * are removed, non-breaking and other odd spaces become plain spaces, and runs of white space are
 * collapsed. A paragraph with no letter or digit left is filtered out.
 */
package com.calvitra.analysis.text;

import java.util.Optional;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class TextSanitizer {

    private static final Pattern ODD_SPACES = Pattern.compile("[\\u00a0\\u2000-\\u200a\\u202f\\u205f\\u3000]");
    private static final Pattern WHITESPACE_RUNS = Pattern.compile("[ \\t\\r\\n]+");
    private static final Pattern HAS_CONTENT = Pattern.compile("[\\p{L}\\p{N}]");

    /** The cleaned text, or empty when nothing worth analysing is left. */
    public Optional<String> sanitizeAndValidate(String text) {
        if (text == null) {
            return Optional.empty();
        }
        String cleaned = removeInvalidJSONCharacters(text);
        cleaned = ODD_SPACES.matcher(cleaned).replaceAll(" ");
        cleaned = WHITESPACE_RUNS.matcher(cleaned).replaceAll(" ").trim();
        if (cleaned.isEmpty() || !HAS_CONTENT.matcher(cleaned).find()) {
            return Optional.empty();
        }
        return Optional.of(cleaned);
    }

    /** The text without characters that are not allowed in JSON/XML text; null stays null. */
    public String removeInvalidJSONCharacters(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                    out.append(c).append(text.charAt(++i));
                }
                continue;
            }
            if (Character.isLowSurrogate(c) || c == '\uFFFE' || c == '\uFFFF') {
                continue;
            }
            if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }
}
