/*
 * The places comments can be anchored: shred paragraphs, sentences, cells and cell sentences,
 * outline sections, acronym table rows, compare result rows and matrix shred hits. The wire form
 * is the constant name; parse accepts it in any case.
 */
package com.calvitra.comment.enums;

import java.util.Arrays;
import java.util.Optional;

public enum CommentSurface {
    SHRED_PARAGRAPH,
    SHRED_SENTENCE,
    SHRED_CELL,
    SHRED_CELL_SENTENCE,
    OUTLINE_SECTION,
    ACRONYM_ENTRY,
    COMPARE_RESULT,
    MATRIX_SHRED_HIT;

    public static Optional<CommentSurface> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }
        String key = value.trim();
        return Arrays.stream(values()).filter(surface -> surface.name().equalsIgnoreCase(key)).findFirst();
    }
}
