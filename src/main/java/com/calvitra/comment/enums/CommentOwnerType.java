/*
 * The client entities that own commentable containers. parse reads a stored owner type (the
 * constant name, in any case); anything else gives empty.
 */
package com.calvitra.comment.enums;

import java.util.Arrays;
import java.util.Optional;

public enum CommentOwnerType {
    PROPOSAL,
    OPPORTUNITY,
    MISC_ANALYSIS,
    CONTRACT;

    public static Optional<CommentOwnerType> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }
        String key = value.trim();
        return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(key)).findFirst();
    }
}
