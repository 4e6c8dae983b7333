/*
 * Turns a range selector id into a concrete inclusive date window, relative to a supplied today.
 * It also derives the retention footnote that says how much of that window retained telemetry
 * still covers. resolve handles the selector cases and the custom-range checks. retentionFor
 * converts the window to UTC instants and clamps its start to the retention boundary.
 * coversAnything then tells whether any covered span is left.
 */
package com.calvitra.llmusage.report;

import com.calvitra.activitylog.dto.ActivityRangeDto;
import com.calvitra.activitylog.exception.InvalidActivitySummaryRequestException;
import com.calvitra.activitylog.util.ActivityDateRanges;
import com.calvitra.llmusage.report.dto.LlmUsageSummaryResponseDto;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.function.Supplier;

/**
 * The report's range language: selector ids to concrete, UTC-floored windows.
 *
 * <p>The calendar primitives (Last 7/30, quarters, all-time, custom) are Activity Log's
 * {@link ActivityDateRanges}; this adds the {@code last90}/{@code last12m} spans, the custom-range
 * bounds, and the mapping from a range to its retention footnote.
 */
public final class LlmUsageRanges {

    // Range selector ids.
    public static final String LAST_90 = "last90";
    /**
     * The ids are public so that callers can offer these two spans alongside the Activity Log
     * ones.
     */
    public static final String LAST_12_MONTHS = "last12m";

    /**
     * The window includes today, so it starts 89 days back and spans exactly 90 days.
     */
    private static final int LAST_90_DAYS = 90;
    /**
     * This is a fixed 365-day span, not twelve calendar months, so in a leap year it starts one
     * day later than a calendar year back would.
     */
    private static final int LAST_12_MONTHS_DAYS = 365;

    /** How many years back a custom range may start. */
    private static final int OLDEST_CUSTOM_YEARS = 10;

    /** How many years ahead a custom range may end. */
    private static final int LATEST_CUSTOM_YEARS = 1;

    private LlmUsageRanges() {
    }

    /** Resolves a range selection to a concrete window; {@code last30} is the default. */
    static ActivityRangeDto resolve(
            String rangeId,
            LocalDate from,
            LocalDate to,
            LocalDate today,
            Supplier<LocalDate> earliestRetainedDay) {
        // A null selector falls back to last30. Any other unmatched id reaches the default and is
        // rejected.
        String id = rangeId == null ? "last30" : rangeId;
        ActivityDateRanges.Window window = switch (id) {
            case "last7" -> ActivityDateRanges.last7(today);
            case "last30" -> ActivityDateRanges.last30(today);
            case LAST_90 ->
                new ActivityDateRanges.Window(LAST_90, "Last 90 days", today.minusDays(LAST_90_DAYS - 1), today);
            case LAST_12_MONTHS ->
                new ActivityDateRanges.Window(
                        LAST_12_MONTHS, "Last 12 months", today.minusDays(LAST_12_MONTHS_DAYS - 1), today);
            case "cq" -> ActivityDateRanges.currentQuarter(today);
            case "lq" -> ActivityDateRanges.lastQuarter(today);
            // The earliest retained day is looked up only for "all". The supplier is never invoked
            // for any other selector.
            case "all" -> ActivityDateRanges.allTime(earliestRetainedDay.get(), today);
            case "custom" -> customWindow(from, to, today);
            default -> throw new InvalidActivitySummaryRequestException("Unknown range: " + id);
        };
        // Only the window's id, label and bounds are carried into the DTO.
        return new ActivityRangeDto(window.id(), window.label(), window.from(), window.to());
    }

    /** The retention footnote for {@code range}: the part of it still covered by retained telemetry. */
    static LlmUsageSummaryResponseDto.RetentionDto retentionFor(
            ActivityRangeDto range, OffsetDateTime retainedSince, int retentionDays) {
        OffsetDateTime requestedFrom = ActivityDateRanges.startOfDayUtc(range.from());
        OffsetDateTime coveredToExclusive = ActivityDateRanges.endExclusiveUtc(range.to());
        // Clamp the start to retention, but never past the end of the range.
        OffsetDateTime coveredFrom = earliest(latest(requestedFrom, retainedSince), coveredToExclusive);
        // This is true whenever the requested start precedes retention, including when the whole
        // range lies before it.
        boolean truncated = requestedFrom.isBefore(retainedSince);
        return new LlmUsageSummaryResponseDto.RetentionDto(
                retentionDays, retainedSince, coveredFrom, coveredToExclusive, truncated);
    }

    /** Whether the window still overlaps retained telemetry at all. */
    static boolean coversAnything(LlmUsageSummaryResponseDto.RetentionDto retention) {
        // The comparison is strict, so an empty span where coveredFrom equals coveredToExclusive
        // covers nothing.
        return retention.coveredFrom().isBefore(retention.coveredToExclusive());
    }

    /**
     * Validates a custom range: both boundaries are required and must run forward, and the span
     * must lie between the sanity bounds around today.
     */
    private static ActivityDateRanges.Window customWindow(LocalDate from, LocalDate to, LocalDate today) {
        if (ActivityDateRanges.isIncomplete(from, to)) {
            throw new InvalidActivitySummaryRequestException(
                    "from and to are required when range=custom");
        }
        if (ActivityDateRanges.isReversed(from, to)) {
            throw new InvalidActivitySummaryRequestException("from must not be after to");
        }
        // A custom range is allowed from 10 years before today up to 1 year after it. Anything
        // outside that is rejected, and the message names both limits.
        if (from.isBefore(today.minusYears(OLDEST_CUSTOM_YEARS))
                || to.isAfter(today.plusYears(LATEST_CUSTOM_YEARS))) {
            throw new InvalidActivitySummaryRequestException(
                    "A custom range must lie between "
                            + today.minusYears(OLDEST_CUSTOM_YEARS) + " and " + today.plusYears(LATEST_CUSTOM_YEARS));
        }
        return ActivityDateRanges.custom(from, to);
    }

    private static OffsetDateTime latest(OffsetDateTime first, OffsetDateTime second) {
        // On a tie, the second argument is returned. The values are equal, so the choice does not
        // matter.
        return first.isAfter(second) ? first : second;
    }

    private static OffsetDateTime earliest(OffsetDateTime first, OffsetDateTime second) {
        return first.isBefore(second) ? first : second;
    }
}
