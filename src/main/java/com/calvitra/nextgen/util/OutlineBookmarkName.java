/*
 * Names of the bookmarks that anchor outline headings in a Word document: "_VT_OL_" followed by
 * the outline item id. Word keeps bookmark names through editing, so the id survives a round trip.
 */
package com.calvitra.nextgen.util;

import java.util.OptionalInt;

public final class OutlineBookmarkName {

    static final String PREFIX = "_VT_OL_";

    private OutlineBookmarkName() {
    }

    public static String of(int outlineItemId) {
        return PREFIX + outlineItemId;
    }

    public static boolean isOutlineBookmark(String name) {
        return name != null && name.startsWith(PREFIX);
    }

    /**
     * The outline item id of a bookmark name; empty for a name without the prefix. A prefixed name
     * whose rest is not a number throws NumberFormatException.
     */
    public static OptionalInt parse(String name) {
        if (!isOutlineBookmark(name)) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(Integer.parseInt(name.substring(PREFIX.length())));
    }
}
