/*
 * Formats timestamps as UTC ISO-8601 instants at millisecond precision.
 */
package com.calvitra.matrixshred.service;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

/** Matrix Shred wire timestamps, rendered as UTC instants. */
public final class MatrixShredTimes {

    private MatrixShredTimes() {
        // utility class
    }

    /**
     * An ISO instant truncated to millisecond precision.
     */
    public static String iso(OffsetDateTime time) {
        // The offset is dropped and extra digits are truncated, not rounded. For example,
        // 10:00:00.123987+02:00 becomes 08:00:00.123Z.
        return time.toInstant().truncatedTo(ChronoUnit.MILLIS).toString();
    }
}
