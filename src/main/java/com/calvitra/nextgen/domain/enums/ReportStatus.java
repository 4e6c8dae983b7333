/*
 * Review state of a shredding, acronym or compare report: just created, being reviewed, or
 * completed. Stored by constant name.
 */
package com.calvitra.nextgen.domain.enums;

import java.util.Arrays;

public enum ReportStatus {
    CREATED,
    IN_PROGRESS,
    COMPLETE;

    /**
     * The constant with the given name; any other value fails with the given message prefix
     * followed by the value.
     */
    public static ReportStatus fromString(String value, String errorMessage) {
        return Arrays.stream(values())
                .filter(status -> status.name().equals(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(errorMessage + value));
    }
}
