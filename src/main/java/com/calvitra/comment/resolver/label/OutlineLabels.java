/*
 * Labels for outline sections: the section title, trimmed ("Untitled section" when blank).
 */
package com.calvitra.comment.resolver.label;

public final class OutlineLabels {

    private OutlineLabels() {
        throw new IllegalStateException("Utility class");
    }

    public static String section(String title) {
        return title == null || title.isBlank() ? "Untitled section" : title.trim();
    }
}
