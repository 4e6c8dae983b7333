/*
 * Formats a matrix shredding hit as its trimmed term name, a middle dot, then its trimmed document
 * name.
 */
package com.calvitra.comment.resolver.label;

/**
 * Display labels for a matrix shredding result.
 */
public final class MatrixShredLabels {

    private static final String SEPARATOR = " \u00b7 ";

    private MatrixShredLabels() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Label for a term hit: the matched term, then its source document.
     */
    public static String hit(String termName, String documentName) {
        // Null names throw NullPointerException from trim().
        return termName.trim() + SEPARATOR + documentName.trim();
    }
}
