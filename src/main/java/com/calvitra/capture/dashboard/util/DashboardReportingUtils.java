/*
 * Turns the optional start and end dates of a dashboard request into a reporting period. The
 * start is the beginning of its day and the end the last instant of its day, both in UTC. A
 * missing start reports from the beginning of the records and a missing end up to now.
 */
package com.calvitra.capture.dashboard.util;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public final class DashboardReportingUtils {

    private static final OffsetDateTime EARLIEST = OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);

    private DashboardReportingUtils() {
    }

    public static DashboardReportingPeriod parse(LocalDate periodStart, LocalDate periodEnd) {
        OffsetDateTime start = periodStart == null ? EARLIEST : periodStart.atStartOfDay().atOffset(ZoneOffset.UTC);
        OffsetDateTime end = periodEnd == null
                ? OffsetDateTime.now(ZoneOffset.UTC)
                : periodEnd.plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC).minusNanos(1000);
        return new DashboardReportingPeriod(start, end);
    }
}
