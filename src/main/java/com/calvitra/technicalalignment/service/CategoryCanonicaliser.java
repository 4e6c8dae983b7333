/*
 * Keeps the categories of one analysis consistent: a category is stored under the first spelling
 * seen for it, comparing case-insensitively and ignoring whitespace, "&"/"and" and punctuation.
 * Reserved categories (the reconciled shared list) are seen first. A blank category becomes
 * "General".
 */
package com.calvitra.technicalalignment.service;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CategoryCanonicaliser {

    static final String DEFAULT_CATEGORY = "General";

    private final Map<String, String> spellingsByKey = new ConcurrentHashMap<>();

    /** Reserves a category's spelling, so later variants map onto it. */
    public void reserve(String category) {
        if (category != null && !category.isBlank()) {
            spellingsByKey.putIfAbsent(key(category), category.trim());
        }
    }

    /** The stored spelling for a category. */
    public String canonicalise(String category) {
        if (category == null || category.isBlank()) {
            return DEFAULT_CATEGORY;
        }
        return spellingsByKey.computeIfAbsent(key(category), k -> category.trim());
    }

    static String key(String category) {
        return category.toLowerCase(Locale.ROOT).replace("&", " and ")
                .replaceAll("[^\\p{L}\\p{N}]+", "");
    }
}
