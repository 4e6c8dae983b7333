/*
 * Keeps one spelling per concept across an analysis's extracted terms. Two spellings are the
 * same concept when they match ignoring case, punctuation, a leading article and a plural "s" on
 * the last word. The shorter spelling wins: when a new spelling is shorter than the stored one,
 * the stored term is to be renamed (replaces names it).
 */
package com.calvitra.technicalalignment.service;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConceptCanonicaliser {

    private final Map<String, String> spellingsByKey = new ConcurrentHashMap<>();

    /** The spelling to store for a term, and the stored spelling it replaces (null when none). */
    public record Canonicalisation(String canonical, String replaces) {
    }

    public synchronized Canonicalisation canonicalise(String term) {
        String spelling = term == null ? "" : term.trim().replaceAll("\\s+", " ");
        String key = key(spelling);
        String stored = spellingsByKey.get(key);
        if (stored == null) {
            spellingsByKey.put(key, spelling);
            return new Canonicalisation(spelling, null);
        }
        if (spelling.length() < stored.length()) {
            spellingsByKey.put(key, spelling);
            return new Canonicalisation(spelling, stored);
        }
        return new Canonicalisation(stored, null);
    }

    static String key(String term) {
        String lower = term.toLowerCase(Locale.ROOT).replaceFirst("^(the|a|an)\\s+", "");
        String[] words = lower.split("[^\\p{L}\\p{N}]+");
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (i == words.length - 1 && word.length() > 3 && word.endsWith("s") && !word.endsWith("ss")) {
                word = word.substring(0, word.length() - 1);
            }
            key.append(word);
        }
        return key.toString();
    }
}
