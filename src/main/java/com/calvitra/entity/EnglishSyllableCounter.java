/*
 * Estimates the number of syllables of an English word from its spelling: vowel groups are
 * counted, a silent final e (but not "-le") and common silent endings are discounted, and a few
 * diphthong patterns that split into two syllables are added back. Every word has at least one
 * syllable; a string without letters has none.
 */
package com.calvitra.entity;

import java.util.Locale;
import java.util.regex.Pattern;

public final class EnglishSyllableCounter {

    private static final Pattern VOWEL_GROUPS = Pattern.compile("[aeiouy]+");
    private static final Pattern NON_LETTERS = Pattern.compile("[^a-z]");
    private static final Pattern SPLIT_DIPHTHONGS = Pattern.compile("(ia|io|iu|eo|ua|uo)(?![us])");

    private EnglishSyllableCounter() {
    }

    public static int countSyllables(String word) {
        if (word == null) {
            return 0;
        }
        String w = NON_LETTERS.matcher(word.toLowerCase(Locale.ROOT)).replaceAll("");
        if (w.isEmpty()) {
            return 0;
        }
        if (w.length() <= 3) {
            return 1;
        }
        int count = (int) VOWEL_GROUPS.matcher(w).results().count();
        if (w.endsWith("e") && !w.endsWith("le") && !w.endsWith("ee") && count > 1) {
            count--;
        }
        if ((w.endsWith("es") || w.endsWith("ed")) && !w.endsWith("ted") && !w.endsWith("ded")
                && !w.endsWith("ses") && !w.endsWith("zes") && !w.endsWith("ces") && count > 1) {
            count--;
        }
        count += (int) SPLIT_DIPHTHONGS.matcher(w).results().count();
        return Math.max(1, count);
    }
}
