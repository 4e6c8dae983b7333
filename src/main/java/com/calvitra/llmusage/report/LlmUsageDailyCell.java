package com.calvitra.llmusage.report;

import java.time.LocalDate;

/**
 * One day's usage for one user and feature, so that any coarser granularity can be summed from
 * it.
 */
public record LlmUsageDailyCell(
        String userKey,
        String userName,
        LocalDate day,
        String feature,
        long tokens,
        long calls,
        long unmeasuredCalls) {
}
