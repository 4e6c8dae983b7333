/*
 * Turns a list of document names into the same number of sheet names, one per position. baseName
 * cleans each name, or uses "Document n" with the 1-based position when nothing usable is left.
 * unique then appends a numbered suffix if the lowercased name is already taken. The taken set
 * grows as names are assigned, so earlier documents keep their plain names and later duplicates
 * are numbered; cut and tidyEnds keep every result within the length limit and free of spaces or
 * apostrophes at either end.
 */
package com.calvitra.matrixshred.export;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Names the Excel sheets of a Matrix Shred workbook after its documents.
 *
 * <p>The names are fixed before the hits are read, so the tabs keep document order.
 *
 * <p>The sheet name rules are applied here:
 * <ul>
 *   <li>no more than {@value #MAX_LENGTH} characters;</li>
 *   <li>none of {@code [ ] : * ? / \};</li>
 *   <li>not "{@value #RESERVED_NAME}";</li>
 *   <li>not blank, and an apostrophe can neither open nor end a name;</li>
 *   <li>unique, ignoring case.</li>
 * </ul>
 */
public final class MatrixShredSheetNames {

    /** Excel's limit on the length of a sheet name. */
    static final int MAX_LENGTH = 31;

    /** Characters Excel will not accept in a sheet name, and which are simply stripped here. */
    private static final String FORBIDDEN_CHARACTERS = "[\\[\\]:*?/\\\\]";

    private static final String RESERVED_NAME = "History";

    /** The name given to a document whose own name cannot be used (blank once cleaned, or the reserved name). */
    private static final String FALLBACK_PREFIX = "Document ";

    private MatrixShredSheetNames() {
    }

    /**
     * One sheet name per document, in the order the documents were passed in.
     */
    public static List<String> assign(List<String> documentNames) {
        List<String> assigned = new ArrayList<>();
        // Excel treats sheet names case-insensitively, so the taken set is too.
        Set<String> used = new HashSet<>();

        for (int position = 0; position < documentNames.size(); position++) {
            String base = baseName(documentNames.get(position), position);
            String name = unique(base, used);
            // Stored lowercased, so ["Bid", "bid", "Bid"] become "Bid", "bid (2)" and "Bid (3)":
            // the third tries "Bid (2)", finds it taken and moves on.
            used.add(name.toLowerCase(Locale.ROOT));
            assigned.add(name);
        }
        return assigned;
    }

    /**
     * The document's own name cleaned of every character a sheet cannot carry, or a stand-in when it cannot
     * be used.
     */
    private static String baseName(String documentName, int position) {
        // A null name is treated as empty and so gets the fallback. Forbidden characters go first,
        // then the ends are tidied, so "'Plan: A'" becomes "Plan A".
        String cleaned = tidyEnds((documentName == null ? "" : documentName).replaceAll(FORBIDDEN_CHARACTERS, ""));
        if (cleaned.isEmpty() || cleaned.equalsIgnoreCase(RESERVED_NAME)) {
            // Fallback names are not checked against real document names here; unique numbers them
            // if they clash.
            return FALLBACK_PREFIX + (position + 1);
        }
        return cut(cleaned, MAX_LENGTH);
    }

    /**
     * Keeps two sheets from sharing a name by appending " (2)", " (3)" and so on. The base is shortened to
     * make room, because the suffix counts against the limit.
     */
    private static String unique(String base, Set<String> used) {
        if (!used.contains(base.toLowerCase(Locale.ROOT))) {
            return base;
        }
        // Ends because the used set is finite, so some copy number is always free.
        for (int copy = 2; ; copy++) {
            String suffix = " (" + copy + ")";
            // The suffix counts against the limit: a 31-character base with " (2)" is cut to 27
            // characters first, giving 31 in all.
            String candidate = cut(base, MAX_LENGTH - suffix.length()) + suffix;
            if (!used.contains(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }
    }

    /** Re-trimmed because cutting can leave an apostrophe or a space at the end. */
    private static String cut(String name, int maxLength) {
        return name.length() <= maxLength ? name : tidyEnds(name.substring(0, maxLength));
    }

    private static String tidyEnds(String name) {
        String tidied = name.strip();
        // Repeats because removing an apostrophe can expose spaces and another apostrophe; a name
        // made only of apostrophes and spaces ends up empty.
        while (tidied.startsWith("'") || tidied.endsWith("'")) {
            if (tidied.startsWith("'")) {
                tidied = tidied.substring(1);
            }
            if (tidied.endsWith("'")) {
                tidied = tidied.substring(0, tidied.length() - 1);
            }
            tidied = tidied.strip();
        }
        return tidied;
    }
}
