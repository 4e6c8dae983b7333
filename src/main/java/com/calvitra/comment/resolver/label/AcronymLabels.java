/*
 * Labels for acronym rows: the acronym, then its location after a middle dot when there is one,
 * e.g. "NASA · Section 2".
 */
package com.calvitra.comment.resolver.label;

import com.calvitra.comment.anchor.AcronymRowKey;

public final class AcronymLabels {

    private static final String SEPARATOR = " \u00b7 ";

    private AcronymLabels() {
        throw new IllegalStateException("Utility class");
    }

    public static String entry(AcronymRowKey key) {
        String name = key.name() == null ? "" : key.name().trim();
        return key.location() == null || key.location().isBlank() ? name : name + SEPARATOR + key.location().trim();
    }
}
