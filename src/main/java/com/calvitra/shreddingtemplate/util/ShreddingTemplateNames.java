/*
 * Holds the name length limit and the reserved core column names, plus the key used to decide
 * whether two names count as the same.
 */
package com.calvitra.shreddingtemplate.util;

import java.util.Locale;
import java.util.Set;

/**
 * The name rules — the limits a name is held to and the reserved core column names.
 */
public final class ShreddingTemplateNames {

    private ShreddingTemplateNames() {
        // can't instantiate
    }

    /** A name's longest length. */
    public static final int MAX_NAME_LENGTH = 255;

    /** A layout's core columns, whose names are reserved. */
    public static final Set<String> CORE_COLUMN_NAMES = Set.of("Page", "Para/Section No.", "Content");

    /**
     * The membership key for a name: every Unicode whitespace character (ASCII space, non-breaking space, EN Quad, …) stripped,
     * then lower-cased. A layout can't hold two columns that differ only in spacing or case.
     */
    public static String normaliseName(String name) {
        // (?U) makes \s match Unicode whitespace, so " Page  No" becomes "pageno"; null gives "".
        // Locale.ROOT keeps lower-casing independent of the default locale.
        return name == null ? "" : name.replaceAll("(?U)\\s", "")
            .toLowerCase(Locale.ROOT);
    }

}
