/*
 * Turns an enum constant name into display words: "MISC_ANALYSIS" gives "Misc Analysis".
 */
package com.calvitra.notification.fanout;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

public final class EntityLabels {

    private EntityLabels() {
    }

    public static String toTitleCase(String constantName) {
        // Null or blank input returns an empty string instead of throwing.
        if (constantName == null || constantName.isBlank()) {
            return "";
        }
        // Splitting on runs of underscores and dropping empty pieces copes with leading, doubled
        // or trailing underscores: "_OPPORTUNITY__DETAILS_" gives "Opportunity Details".
        return Arrays.stream(constantName.trim().split("_+"))
                .filter(word -> !word.isEmpty())
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1).toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(" "));
    }
}
