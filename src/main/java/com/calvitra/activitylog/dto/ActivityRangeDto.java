/*
 * A resolved reporting window: the preset id (or "custom"), its display label and the first and
 * last day included. periodDays counts the days, both ends included.
 */
package com.calvitra.activitylog.dto;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public record ActivityRangeDto(String id, String label, LocalDate from, LocalDate to) {

    public int periodDays() {
        return (int) ChronoUnit.DAYS.between(from, to) + 1;
    }
}
