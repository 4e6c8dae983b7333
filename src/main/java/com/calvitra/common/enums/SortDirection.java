/*
 * Sort order of a listing. from accepts the names in any case ("asc", "DESC") and throws
 * IllegalArgumentException for anything else.
 */
package com.calvitra.common.enums;

import java.util.Locale;

public enum SortDirection {
    ASC,
    DESC;

    public static SortDirection from(String value) {
        if (value == null) {
            throw new IllegalArgumentException("No sort direction given");
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
