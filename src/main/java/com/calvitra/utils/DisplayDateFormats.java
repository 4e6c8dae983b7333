/*
 * Turns parsed dates, parsed date/times and raw text that starts with an ISO date into English
 * display strings such as 19 May 2026. It also exposes the matching spreadsheet number format.
 * formatDate and formatDateTime apply the two formatter constants to values that are already
 * parsed, and return a placeholder chosen by the caller for null. formatDateText first reads a
 * leading yyyy-MM-dd prefix out of free text. Every member is static and the formatters are
 * immutable, so any thread can share them.
 */
package com.calvitra.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display-format date and date/time strings.
 *
 * <p>Dates are rendered as {@code "dd MMM yyyy"} and date/times as {@code "dd MMM yyyy, HH:mm"}.
 * {@code MMM} is an abbreviated <em>month name</em>, never a minutes placeholder.</p>
 *
 * <p>Every formatter here pins {@link Locale#ENGLISH}. The abbreviated month is
 * locale-sensitive, so a formatter left on {@link Locale#getDefault()} would render non-English
 * month names on every host configured for a non-English locale. The pinned English month tokens
 * render identically on any machine.</p>
 */
public final class DisplayDateFormats {

    /** Display format for dates, for example {@code 19 May 2026}. */
    public static final DateTimeFormatter DATE =
        DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);

    /** Display format for date/times, for example {@code 19 May 2026, 16:14}. */
    public static final DateTimeFormatter DATE_TIME =
        DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm", Locale.ENGLISH);

    /**
     * Equivalent display format for spreadsheet number formats. {@code mmm} is Excel's
     * abbreviated <em>month name</em>.
     */
    public static final String EXCEL_DATE = "dd mmm yyyy";

    /** Matches an ISO calendar date ({@code yyyy-MM-dd}) at the start of a value. */
    private static final Pattern LEADING_ISO_DATE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}");

    /** Length of an ISO date prefix ({@code yyyy-MM-dd}). */
    private static final int ISO_DATE_LENGTH = 10;

    // Utility holder for static formatters; not instantiable.
    private DisplayDateFormats() {
    }

    /**
     * Formats a resolved date value for display.
     *
     * @param value the date value, or {@code null} when there is no date
     * @param emptyValue the value to return when {@code value} is {@code null}
     * @return the display string, or {@code emptyValue} when there is no date
     */
    public static String formatDate(TemporalAccessor value, String emptyValue) {
        // Any TemporalAccessor with day, month and year fields works, so a LocalDateTime passed
        // here prints only its date part.
        return value == null ? emptyValue : DATE.format(value);
    }

    /**
     * Formats a resolved date/time value for display, including the time of day.
     *
     * @param value the date/time value, or {@code null} when there is no date
     * @param emptyValue the value to return when {@code value} is {@code null}
     * @return the display string, or {@code emptyValue} when there is no date
     */
    public static String formatDateTime(TemporalAccessor value, String emptyValue) {
        // The value must also carry hour and minute fields, so passing a plain LocalDate makes the
        // formatter throw rather than print midnight.
        return value == null ? emptyValue : DATE_TIME.format(value);
    }

    /**
     * Reformats a leading ISO calendar date ({@code yyyy-MM-dd}) in {@code raw} for display,
     * leaving any non-date text untouched. Use this for values that are <em>not</em> already a
     * parsed date value, such as a raw text column.
     *
     * @param raw        the raw value, which may be an ISO date, free text, or {@code null}
     * @param emptyValue the value to return when {@code raw} is {@code null}
     * @return the display date (when {@code raw} starts with an ISO date), {@code raw} unchanged
     *         (when it does not), or {@code emptyValue} when {@code raw} is {@code null}
     */
    public static String formatDateText(String raw, String emptyValue) {
        if (raw == null) {
            return emptyValue;
        }
        // Reformat only a leading ISO date; values that do not start with one are returned unchanged.
        Matcher isoDate = LEADING_ISO_DATE.matcher(raw);
        // The ^ anchor lets find() succeed only at index 0, so a date later in the text, as in
        // "due 2026-05-19", leaves the value unchanged.
        if (!isoDate.find()) {
            return raw;
        }
        // Only the first ten characters are parsed, so "2026-05-19T16:14:00Z" becomes "19 May
        // 2026" and the time is dropped. Digits that fit the pattern but are not a real date, such
        // as 2026-13-01, make LocalDate.parse throw DateTimeParseException.
        return DATE.format(LocalDate.parse(raw.substring(0, ISO_DATE_LENGTH)));
    }
}
