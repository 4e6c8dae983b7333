/*
 * Response shape for an activity summary per user, where each row breaks that user's total down by
 * area and then by feature.
 */
package com.calvitra.activitylog.dto;

import java.util.List;

public record ActivitySummaryByUserResponseDto(
    ActivityRangeDto range,
    String source,
    int periodDays,
    List<UserSummaryRowDto> users
) {

    public record UserSummaryRowDto(
        String userName,
        int total,
        List<AreaSummaryDto> areas
    ) {}

    public record AreaSummaryDto(
        String area,
        String label,
        int total,
        List<FeatureCountDto> features
    ) {}

    public record FeatureCountDto(String subArea, String label, int value) {}
}
