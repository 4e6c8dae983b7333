/*
 * Four scope constants plus a lookup from an exact constant name to its value.
 */
package com.calvitra.nextgen.enums;

import java.util.Arrays;

public enum OpportunitySearchSourceScope {
    ALL,
    SAM_ONLY,
    PIEE_ONLY,
    BOTH;

    /** Unknown or null names fall back to {@link #ALL}. */
    public static OpportunitySearchSourceScope from(final String name) {
        // Matching is exact and case-sensitive: "sam_only" and " SAM_ONLY" both yield ALL, as does
        // null, because name().equals(null) is false.
        return Arrays.stream(OpportunitySearchSourceScope.values())
                .filter(scope -> scope.name().equals(name))
                .findFirst()
                .orElse(ALL);
    }
}
