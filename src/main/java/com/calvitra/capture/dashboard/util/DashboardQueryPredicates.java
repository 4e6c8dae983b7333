/*
 * Query conditions shared by dashboard repositories.
 */
package com.calvitra.capture.dashboard.util;

import static com.calvitra.documentstore.db.Tables.PROPOSAL;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;

import org.jooq.Condition;

public final class DashboardQueryPredicates {

    private DashboardQueryPredicates() {
    }

    /** The proposal was started inside the period, both ends included. */
    public static Condition proposalStartedWithin(DashboardReportingPeriod period) {
        return PROPOSAL.STARTED_DATE.between(period.periodStart(), period.periodEnd());
    }
}
