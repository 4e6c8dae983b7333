/*
 * Formats opportunity dates as the ISO day and decides whether a date falls before a reference
 * moment. Formatting drops any time of day. The string check compares whole days, while the
 * LocalDateTime check compares to the second.
 */
package com.calvitra.visi.everywhere.tools;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders opportunity dates as the ISO day (yyyy-MM-dd) and tells whether a date lies before a given moment.
 */
final class OpportunityDates {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;

    private static final int DAY_LENGTH = 10;

    private OpportunityDates() {
    }

    /**
     * The time of day is dropped, so two values on the same day render the same; null passes
     * through as null.
     */
    static String render(LocalDateTime value) {
        return value == null ? null : DAY.format(value);
    }

    static String render(LocalDate value) {
        return value == null ? null : DAY.format(value);
    }

    /**
     * Compares whole days against asOf's own local date, so a value on the same day as asOf is not
     * past. A null, short or unparsable string counts as not past. asOf must be non-null.
     */
    static boolean isPast(String rendered, OffsetDateTime asOf) {
        LocalDate day = day(rendered);
        return day != null && day.isBefore(asOf.toLocalDate());
    }

    /**
     * Compares the full time against asOf's wall-clock time in asOf's own offset, ignoring any
     * zone difference; a null value is never past.
     */
    static boolean isPast(LocalDateTime value, OffsetDateTime asOf) {
        return value != null && value.isBefore(asOf.toLocalDateTime());
    }

    /** The day at the start of a rendered value, or null when it does not start with one. */
    private static LocalDate day(String rendered) {
        String value = StringUtils.trimToNull(rendered);
        // Only the first ten characters are parsed, so a day followed by "T" and a time still
        // yields its day; anything shorter than a full day gives null.
        if (value == null || value.length() < DAY_LENGTH) {
            return null;
        }
        try {
            return LocalDate.parse(value.substring(0, DAY_LENGTH), DAY);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
