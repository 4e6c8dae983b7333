/*
 * The inclusive time range a dashboard widget reports on.
 */
package com.calvitra.capture.dashboard.dto;

import java.time.OffsetDateTime;

public record DashboardReportingPeriod(OffsetDateTime periodStart, OffsetDateTime periodEnd) {
}
