/*
 * Carries the whole usage report to the client in one record: the range, a source string, the
 * view, retention coverage, three TotalsDto blocks (totals, userAttributed, systemHealth) and
 * lists of breakdowns by feature, provider and user.
 */
package com.calvitra.llmusage.report.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvitra.activitylog.dto.ActivityRangeDto;
import com.calvitra.llmusage.report.LlmUsageViewScope;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Wire shape of the usage report. Retention timestamps are serialized as strings. Token totals are
 * nullable.
 */
public record LlmUsageSummaryResponseDto(
        ActivityRangeDto range,
        String source,
        ViewDto view,
        RetentionDto retention,
        TotalsDto totals,
        TotalsDto userAttributed,
        TotalsDto systemHealth,
        List<FeatureUsageDto> byFeature,
        List<ProviderUsageDto> byProvider,
        List<UserUsageDto> byUser) {

    /**
     * Pairs the scope the report was built for with a user name.
     */
    public record ViewDto(LlmUsageViewScope scope, String userName) {
    }

    /**
     * retentionDays is a day count; the name coveredToExclusive marks the end of the covered
     * window as exclusive, and truncated is reported alongside it.
     */
    public record RetentionDto(int retentionDays,
                               @JsonFormat(shape = JsonFormat.Shape.STRING) OffsetDateTime retainedSince,
                               @JsonFormat(shape = JsonFormat.Shape.STRING) OffsetDateTime coveredFrom,
                               @JsonFormat(shape = JsonFormat.Shape.STRING) OffsetDateTime coveredToExclusive,
                               boolean truncated) {
    }

    /**
     * Token counts are boxed Long and may be null, while the call counts are primitive longs that
     * always serialize as numbers.
     */
    public record TotalsDto(Long inputTokens, Long outputTokens, long measuredCalls, long unmeasuredCalls) {
    }

    /**
     * The feature, provider and user breakdowns share one shape: a plain string key with a
     * TotalsDto.
     */
    public record FeatureUsageDto(String feature, TotalsDto usage) {
    }

    public record ProviderUsageDto(String provider, TotalsDto usage) {
    }

    public record UserUsageDto(String userName, TotalsDto usage) {
    }
}
