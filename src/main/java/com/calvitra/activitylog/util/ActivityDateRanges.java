/*
 * Defines the named date windows and source filters that activity requests select by string id,
 * plus helpers that turn a window's calendar days into UTC instants. Preset windows are inclusive
 * day ranges ending today, or ending the day before the current quarter for the last-quarter
 * window. isReversed and endsInTheFuture dereference their dates, so isIncomplete has to be
 * checked first. ALL_TIME and SOURCE_ALL share a value but belong to different parameters.
 */
package com.calvitra.activitylog.util;

import com.calvitra.activitylog.enums.ActivitySourceType;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

public final class ActivityDateRanges {

    public static final String LAST_7 = "last7";
    public static final String LAST_30 = "last30";
    public static final String CURRENT_QUARTER = "cq";
    public static final String LAST_QUARTER = "lq";
    public static final String ALL_TIME = "all";
    public static final String CUSTOM = "custom";

    public static final String SOURCE_ALL = "all";
    public static final String SOURCE_WEB_APP = "web_app";
    public static final String SOURCE_ADD_IN = "add_in";
    public static final String SOURCE_MCP = "mcp";

    private static final int LAST_7_DAYS = 7;
    private static final int LAST_30_DAYS = 30;
    private static final int MONTHS_PER_QUARTER = 3;

    private ActivityDateRanges() {
    }

    public record Window(String id, String label, LocalDate from, LocalDate to) {
    }

    public static Window last7(LocalDate today) {
        // Subtracting 6 days keeps today inside a 7-day inclusive range; last30 does the same with
        // 29.
        return new Window(LAST_7, "Last 7 days", today.minusDays(LAST_7_DAYS - 1L), today);
    }

    public static Window last30(LocalDate today) {
        return new Window(LAST_30, "Last 30 days", today.minusDays(LAST_30_DAYS - 1L), today);
    }

    public static Window currentQuarter(LocalDate today) {
        int quarter = today.get(IsoFields.QUARTER_OF_YEAR);
        // Maps quarter to its first month: quarter 3 gives (3-1)*3+1 = 7, so the window starts on
        // the first of July.
        LocalDate from = LocalDate.of(today.getYear(), (quarter - 1) * MONTHS_PER_QUARTER + 1, 1);
        return new Window(CURRENT_QUARTER, "Current quarter", from, today);
    }

    public static Window lastQuarter(LocalDate today) {
        Window current = currentQuarter(today);
        LocalDate to = current.from().minusDays(1);
        // From a current quarter starting in July, to becomes the last day of June and from
        // becomes the first of April.
        LocalDate from = to.withDayOfMonth(1).minusMonths(MONTHS_PER_QUARTER - 1L);
        return new Window(LAST_QUARTER, "Last quarter", from, to);
    }

    public static Window allTime(LocalDate from, LocalDate today) {
        return new Window(ALL_TIME, "All time", from, today);
    }

    public static Window custom(LocalDate from, LocalDate to) {
        return new Window(CUSTOM, "Custom", from, to);
    }

    public static boolean isIncomplete(LocalDate from, LocalDate to) {
        return from == null || to == null;
    }

    public static boolean isReversed(LocalDate from, LocalDate to) {
        return from.isAfter(to);
    }

    public static boolean endsInTheFuture(LocalDate to, LocalDate today) {
        return to.isAfter(today);
    }

    /**
     * A null parameter means all sources. An unrecognised value gives an empty Optional, so the
     * caller can reject it instead of silently matching nothing.
     */
    public static Optional<Set<ActivitySourceType>> sourceTypesFor(String sourceParam) {
        String value = sourceParam == null ? SOURCE_ALL : sourceParam;
        return switch (value) {
            case SOURCE_ALL -> Optional.of(EnumSet.allOf(ActivitySourceType.class));
            case SOURCE_WEB_APP -> Optional.of(EnumSet.of(ActivitySourceType.WEB_APP));
            case SOURCE_ADD_IN -> Optional.of(EnumSet.of(ActivitySourceType.ADD_IN));
            case SOURCE_MCP -> Optional.of(EnumSet.of(ActivitySourceType.MCP));
            default -> Optional.empty();
        };
    }

    public static OffsetDateTime startOfDayUtc(LocalDate date) {
        return date.atStartOfDay(ZoneOffset.UTC).toOffsetDateTime();
    }

    public static OffsetDateTime endExclusiveUtc(LocalDate date) {
        // The start of the following day, used as an exclusive upper bound so the whole of the
        // last day is included.
        return date.plusDays(1).atStartOfDay(ZoneOffset.UTC).toOffsetDateTime();
    }

    public static LocalDate todayUtc() {
        // Taken in UTC so that today agrees with the UTC instants produced by the helpers above.
        return LocalDate.now(ZoneOffset.UTC);
    }
}
