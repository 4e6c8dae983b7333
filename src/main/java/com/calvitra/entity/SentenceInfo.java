/*
 * Splits text into words on runs of whitespace or non-breaking spaces, strips one trailing period,
 * comma, colon, semicolon or hyphen, and drops empty pieces. For example, "Hello, world." gives
 * ["Hello", "world"].
 */
package com.calvitra.entity;

import java.util.Arrays;
import java.util.regex.Pattern;

public final class SentenceInfo {

    public static final Pattern wordBreakPattern = Pattern.compile("\\s+|\\u00a0+");

    private SentenceInfo() {
        // private constructor to hide implementation
    }

    public static String[] getWords(String s) {
        return Arrays.stream(wordBreakPattern.split(s))
                .map(w -> w.trim().replaceAll("[\\.,:;\\-]$", ""))
                .filter(w -> w.length() > 0)
                .toList()
                .toArray(new String[0]);
    }
}
