package com.calvitra.visi.service;

/**
 * Cleans streamed model text chunk by chunk. A surrogate pair split across two chunks is held back
 * until its second half arrives, so no chunk ends in half a character; unpaired surrogates,
 * control characters other than tab, line feed and carriage return, and U+FFFD replacement
 * characters are dropped. One instance per stream: it keeps the held-back character between calls.
 */
public class UnicodeStreamSanitizer {

    private char pendingHighSurrogate;
    private boolean hasPending;

    /** The cleaned text of {@code chunk}, possibly holding back its last character. */
    public String sanitize(String chunk) {
        if (chunk == null || chunk.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(chunk.length() + 1);
        int i = 0;
        if (hasPending) {
            hasPending = false;
            if (Character.isLowSurrogate(chunk.charAt(0))) {
                out.append(pendingHighSurrogate).append(chunk.charAt(0));
                i = 1;
            }
        }
        for (; i < chunk.length(); i++) {
            char c = chunk.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (i + 1 == chunk.length()) {
                    pendingHighSurrogate = c;
                    hasPending = true;
                } else if (Character.isLowSurrogate(chunk.charAt(i + 1))) {
                    out.append(c).append(chunk.charAt(i + 1));
                    i++;
                }
                continue;
            }
            if (Character.isLowSurrogate(c) || !isKept(c)) {
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Ends the stream: a held-back half character has no partner any more and is dropped. */
    public String flush() {
        hasPending = false;
        return "";
    }

    private static boolean isKept(char c) {
        if (c == '\t' || c == '\n' || c == '\r') {
            return true;
        }
        return !Character.isISOControl(c) && c != '\uFFFD';
    }
}
