package com.calvitra.styleguide.service;

import java.util.Comparator;

/**
 * The one order in which lists are combined wherever list order matters (scan options, effective
 * style guides, hashes): integer ids numerically, before any non-numeric id (UUIDs), which compare
 * as text. Null ids come last.
 */
public final class ListIdOrder {

    public static final Comparator<String> BY_ID = Comparator.nullsLast((a, b) -> {
        Long left = asLong(a);
        Long right = asLong(b);
        if (left != null && right != null) {
            return Long.compare(left, right);
        }
        if (left != null) {
            return -1;
        }
        if (right != null) {
            return 1;
        }
        return a.compareTo(b);
    });

    private ListIdOrder() {
    }

    private static Long asLong(String id) {
        try {
            return Long.valueOf(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
