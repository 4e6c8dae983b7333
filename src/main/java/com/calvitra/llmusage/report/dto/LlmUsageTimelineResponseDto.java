/*
 * Carries the timeline view of usage: scope and granularity as plain strings, the range, the same
 * RetentionDto the summary uses, a feature list, date buckets, overall call totals and one row per
 * person.
 */
package com.calvitra.llmusage.report.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvitra.activitylog.dto.ActivityRangeDto;

import java.time.LocalDate;
import java.util.List;

/**
 * The usage timeline: buckets over the range and per-person activity. Bucket starts and ends are
 * {@link LocalDate}s serialized as strings.
 */
public record LlmUsageTimelineResponseDto(
        String scope,
        ActivityRangeDto range,
        String granularity,
        LlmUsageSummaryResponseDto.RetentionDto retention,
        List<String> features,
        List<BucketDto> buckets,
        TotalsDto totals,
        List<PersonDto> people) {

    public record BucketDto(@JsonFormat(shape = JsonFormat.Shape.STRING) LocalDate start,
                            @JsonFormat(shape = JsonFormat.Shape.STRING) LocalDate end) {
    }

    /**
     * Unlike the summary's TotalsDto, it has only call counts and no token fields, and both are
     * primitive, so they are never null.
     */
    public record TotalsDto(long calls, long unmeasuredCalls) {
    }

    /** One participant row of the timeline. */
    public record PersonDto(String key, String userName, String displayName,
                            int activeDays, long calls, long unmeasuredCalls,
                            List<List<Long>> tokens) {
    }
}
