/*
 * Reads enum constants from stored or submitted text without failing on unknown values.
 */
package com.calvitra.nextgen.util;

import java.util.Locale;
import java.util.Optional;

public final class EnumParseUtils {

    private EnumParseUtils() {
    }

    /**
     * The constant named by the trimmed text, ignoring case; empty for null, blank or unknown
     * text.
     */
    public static <E extends Enum<E>> Optional<E> parse(Class<E> type, String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
