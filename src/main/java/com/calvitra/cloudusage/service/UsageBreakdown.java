/*
 * Defines the period breakdowns the UI can ask for and the calendar arithmetic behind them. A
 * request key is mapped to a constant by of(). Each constant can split a date range into clipped
 * calendar periods, count those periods, and reject ranges that would give more than MAX_PERIODS.
 * Weeks start on Monday and months start on the 1st. NONE always treats the whole range as one
 * period.
 */
package com.calvitra.cloudusage.service;

import com.calvitra.cloudusage.exception.InvalidCloudUsageRequestException;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The period breakdowns for the Cloud Usage charts. When a breakdown is selected the
 * metrics are split into one value per calendar period overlapping the range;
 * {@link #NONE} keeps the single-total behavior.
 *
 * <p>Only calendar whole periods ({@link #WEEKLY} = Monday-aligned, {@link #MONTHLY})
 * are offered.
 */
public enum UsageBreakdown {

    /**
     * NONE has a null label and unit name; requireWithinLimit never builds its message for NONE,
     * so these nulls never reach a message.
     */
    NONE("none", null, null),
    WEEKLY("weekly", "Weekly", "weeks"),
    MONTHLY("monthly", "Monthly", "months");

    /** Server-side cap on periods per response. */
    public static final int MAX_PERIODS = 120;

    /** One calendar period's inclusive day bounds. */
    public record Period(LocalDate start, LocalDate end) {}

    private final String key;
    private final String label;
    private final String unitName;

    UsageBreakdown(String key, String label, String unitName) {
        this.key = key;
        this.label = label;
        this.unitName = unitName;
    }

    /** The wire key the UI sends ({@code none}, {@code weekly}, {@code monthly}); unknown values are rejected. */
    public static UsageBreakdown of(String value) {
        // A missing key means no breakdown; any other value must match a key exactly and with the
        // same case, so "Weekly" is rejected.
        if (value == null) {
            return NONE;
        }
        return Arrays.stream(values())
                .filter(breakdown -> breakdown.key.equals(value))
                .findFirst()
                .orElseThrow(() -> new InvalidCloudUsageRequestException("Unknown breakdown."));
    }

    public String key() {
        return key;
    }

    /** The start of the calendar period containing {@code day} (week = Monday-aligned); identity for {@link #NONE}. */
    public LocalDate periodStartOf(LocalDate day) {
        return switch (this) {
            case NONE -> day;
            // A Wednesday moves back two days to its Monday; a Monday maps to itself.
            case WEEKLY -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case MONTHLY -> day.withDayOfMonth(1);
        };
    }

    /**
     * The calendar periods overlapping {@code [from, to]}, in order; the first and
     * last periods are clipped to the range. {@link #NONE} yields the whole range as one period.
     */
    public List<Period> periodsBetween(LocalDate from, LocalDate to) {
        if (this == NONE) {
            return List.of(new Period(from, to));
        }
        List<Period> periods = new ArrayList<>();
        // The first period can begin before from and is clipped to from when it is added.
        LocalDate start = periodStartOf(from);
        while (!start.isAfter(to)) {
            LocalDate next = nextPeriodStart(start);
            LocalDate end = next.minusDays(1);
            // Monthly, from the 15th of one month to the 10th of the next, gives two periods: the
            // 15th to the last day of the first month, then the 1st to the 10th.
            periods.add(new Period(start.isBefore(from) ? from : start, end.isAfter(to) ? to : end));
            start = next;
        }
        return periods;
    }

    /** How many periods overlap {@code [from, to]}. */
    public long periodCount(LocalDate from, LocalDate to) {
        LocalDate first = periodStartOf(from);
        LocalDate last = periodStartOf(to);
        return switch (this) {
            case NONE -> 1;
            // Both ends are Mondays, so WEEKS.between is an exact whole number of weeks; from a
            // Sunday to the next day, a Monday, the starts are one week apart, giving 2.
            case WEEKLY -> ChronoUnit.WEEKS.between(first, last) + 1;
            // Both ends are first-of-month days, so the month difference is exact; the +1 counts
            // the period that holds from.
            case MONTHLY -> ChronoUnit.MONTHS.between(first, last) + 1;
        };
    }

    /** Rejects a range that would produce more than {@link #MAX_PERIODS} periods. */
    public void requireWithinLimit(LocalDate from, LocalDate to) {
        // NONE is never rejected, and for the other breakdowns the count comes from periodCount,
        // so nothing is built just to be counted.
        if (this != NONE && periodCount(from, to) > MAX_PERIODS) {
            throw new InvalidCloudUsageRequestException(
                    label + " breakdown covers at most " + MAX_PERIODS + " " + unitName + ". Choose a shorter range.");
        }
    }

    private LocalDate nextPeriodStart(LocalDate periodStart) {
        return switch (this) {
            // Private and called only from periodsBetween, after NONE has already returned early,
            // so this arm is never reached.
            case NONE -> periodStart;
            case WEEKLY -> periodStart.plusWeeks(1);
            case MONTHLY -> periodStart.plusMonths(1);
        };
    }
}
