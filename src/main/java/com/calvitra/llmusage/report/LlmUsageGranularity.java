/*
 * Defines the bucket sizes for granular usage reports and the calendar arithmetic on them.
 * bucketStart aligns a day to its bucket, and nextBucketStart steps one bucket forward. Together
 * they produce whole buckets, clipped buckets over a range, and bucket counts. isAllowedFor uses
 * the count to limit how many buckets a range may be split into at each granularity.
 */
package com.calvitra.llmusage.report;

import com.calvitra.activitylog.exception.InvalidActivitySummaryRequestException;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bucket a granular report counts by.
 *
 * <p>Each granularity names how wide a bucket is and where buckets start:
 *
 * <ul>
 *   <li>{@link #DAY} — one bucket per day.
 *   <li>{@link #WEEK} — seven days, starting on Monday.
 *   <li>{@link #MONTH} — one calendar month.
 *   <li>{@link #QUARTER} — three calendar months.
 *   <li>{@link #YEAR} — one calendar year.
 * </ul>
 */
public enum LlmUsageGranularity {
    /**
     * The key is the wire form matched by of(). The label is the display text.
     */
    DAY("day", "Daily"),
    WEEK("week", "Weekly"),
    MONTH("month", "Monthly"),
    QUARTER("quarter", "Quarterly"),
    YEAR("year", "Yearly");

    /** The most day buckets a granular report may span. */
    static final int MAX_DAILY_BUCKETS = 400;

    /** The fewest buckets a range may hold at any granularity coarser than a day. */
    static final int MIN_BUCKETS = 2;

    /** The most buckets a range may hold at any granularity coarser than a day. */
    static final int MAX_BUCKETS = 120;

    private static final int MONTHS_PER_QUARTER = 3;

    private final String key;
    private final String label;

    LlmUsageGranularity(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String key() {
        return key;
    }

    public String label() {
        return label;
    }

    /**
     * Resolves a wire key to a granularity.
     *
     * @throws InvalidActivitySummaryRequestException for a key that names none of {@link #values()}
     */
    public static LlmUsageGranularity of(String key) {
        // Matching is exact and case-sensitive. A null key matches nothing and is reported as
        // "Unknown granularity: null".
        return Arrays.stream(values())
                .filter(granularity -> granularity.key.equals(key))
                .findFirst()
                .orElseThrow(() -> new InvalidActivitySummaryRequestException(
                        "Unknown granularity: " + key));
    }

    /**
     * The first day of the bucket that {@code day} falls in.
     *
     * <p>Quarters start in January, April, July, and October.
     */
    public LocalDate bucketStart(LocalDate day) {
        return switch (this) {
            case DAY -> day;
            // A Monday maps to itself, and a Sunday maps to the Monday six days earlier.
            case WEEK -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case MONTH -> day.withDayOfMonth(1);
            // Any day in the third quarter gives (3 - 1) * 3 + 1 = 7, so July 1. The day is set to
            // 1 afterwards, so clamping by withMonth on a day 31 has no effect.
            case QUARTER -> day.withMonth((day.get(IsoFields.QUARTER_OF_YEAR) - 1) * MONTHS_PER_QUARTER + 1)
                    .withDayOfMonth(1);
            case YEAR -> day.withDayOfYear(1);
        };
    }

    /** The first day of the bucket following the one starting at {@code bucketStart}. */
    private LocalDate nextBucketStart(LocalDate bucketStart) {
        return switch (this) {
            case DAY -> bucketStart.plusDays(1);
            case WEEK -> bucketStart.plusWeeks(1);
            case MONTH -> bucketStart.plusMonths(1);
            case QUARTER -> bucketStart.plusMonths(MONTHS_PER_QUARTER);
            case YEAR -> bucketStart.plusYears(1);
        };
    }

    /** The bucket that {@code day} falls in, unclipped to any range. */
    public LlmUsageBucket wholeBucketContaining(LocalDate day) {
        LocalDate start = bucketStart(day);
        // The end is the day before the next bucket starts, so a MONTH bucket in a leap-year
        // February ends on the 29th.
        return new LlmUsageBucket(start, nextBucketStart(start).minusDays(1));
    }

    /**
     * Every bucket overlapping {@code [from, to]}, oldest first, with the first and last clipped
     * so that none reaches outside the range.
     */
    public List<LlmUsageBucket> bucketsBetween(LocalDate from, LocalDate to) {
        // The first bucket can start before from, because bucketStart aligns backwards. That is
        // why each bucket's start is clipped to from.
        List<LlmUsageBucket> buckets = new ArrayList<>();
        LocalDate start = bucketStart(from);
        // For MONTH, a range from the 20th of one month to the 10th two months later yields three
        // buckets: the 20th to month end, the whole middle month, and the 1st to the 10th.
        while (!start.isAfter(to)) {
            LocalDate next = nextBucketStart(start);
            LocalDate clippedStart = start.isBefore(from) ? from : start;
            LocalDate lastDay = next.minusDays(1);
            buckets.add(new LlmUsageBucket(clippedStart, lastDay.isAfter(to) ? to : lastDay));
            start = next;
        }
        return buckets;
    }

    /**
     * Whether this granularity may break down {@code [from, to]}: at most
     * {@link #MAX_DAILY_BUCKETS} buckets by day, otherwise between {@link #MIN_BUCKETS} and
     * {@link #MAX_BUCKETS}.
     */
    public boolean isAllowedFor(LocalDate from, LocalDate to) {
        long count = bucketCount(from, to);
        // DAY has only an upper bound. Coarser granularities also need at least two buckets, so a
        // range inside a single month is refused at MONTH, because its count is 1.
        return this == DAY
                ? count <= MAX_DAILY_BUCKETS
                : count >= MIN_BUCKETS && count <= MAX_BUCKETS;
    }

    /** How many buckets {@code [from, to]} touches, counting partial buckets at either end. */
    long bucketCount(LocalDate from, LocalDate to) {
        // Both ends are aligned to bucket starts first, so a partial bucket at either end counts
        // as a whole one.
        LocalDate first = bucketStart(from);
        LocalDate last = bucketStart(to);
        return switch (this) {
            case DAY -> ChronoUnit.DAYS.between(first, last) + 1;
            case WEEK -> ChronoUnit.WEEKS.between(first, last) + 1;
            case MONTH -> ChronoUnit.MONTHS.between(first, last) + 1;
            // Both dates are quarter starts, so the month gap is a multiple of three and the
            // division is exact. For example, January to October is 9 months, which is 3 + 1 = 4
            // quarters.
            case QUARTER -> ChronoUnit.MONTHS.between(first, last) / MONTHS_PER_QUARTER + 1;
            case YEAR -> ChronoUnit.YEARS.between(first, last) + 1;
        };
    }
}
