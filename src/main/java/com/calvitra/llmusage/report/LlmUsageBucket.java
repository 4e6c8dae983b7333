package com.calvitra.llmusage.report;

import java.time.LocalDate;

/**
 * One column of a usage timeline: the days from {@code start} to {@code end}, both inclusive. A
 * bucket at either end of a range may be clipped to the range.
 */
public record LlmUsageBucket(LocalDate start, LocalDate end) {
}
