/*
 * Immutable value for one computed timeline, whose token total is derived from its person rows
 * rather than stored.
 */
package com.calvitra.llmusage.report;

import com.calvitra.activitylog.dto.ActivityRangeDto;
import com.calvitra.llmusage.report.dto.LlmUsageSummaryResponseDto;

import java.util.List;

/** The resolved timeline: feature columns, buckets and person rows. */
public record LlmUsageTimeline(
        LlmUsageViewScope scope,
        ActivityRangeDto range,
        LlmUsageGranularity granularity,
        LlmUsageSummaryResponseDto.RetentionDto retention,
        List<String> features,
        List<LlmUsageBucket> buckets,
        List<LlmUsageTimelinePerson> people,
        long calls,
        long unmeasuredCalls) {

    /**
     * List.copyOf gives unmodifiable lists and throws NullPointerException on a null list or a
     * null element.
     */
    public LlmUsageTimeline {
        features = List.copyOf(features);
        buckets = List.copyOf(buckets);
        people = List.copyOf(people);
    }

    /** The sum of every person's tokens. */
    public long totalTokens() {
        // Computed from the person rows on each call, so it always matches them.
        return people.stream().mapToLong(LlmUsageTimelinePerson::totalTokens).sum();
    }
}
