/*
 * Anchor strings for outline sections: the outline item id. sectionId reads one back, empty when
 * the anchor is not a plain positive integer.
 */
package com.calvitra.comment.anchor;

import java.util.Optional;

public final class OutlineAnchors {

    private OutlineAnchors() {
        throw new IllegalStateException("Utility class");
    }

    public static String section(int outlineItemId) {
        return String.valueOf(outlineItemId);
    }

    public static Optional<Integer> sectionId(String anchor) {
        if (anchor == null) {
            return Optional.empty();
        }
        try {
            int id = Integer.parseInt(anchor);
            return id > 0 ? Optional.of(id) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
