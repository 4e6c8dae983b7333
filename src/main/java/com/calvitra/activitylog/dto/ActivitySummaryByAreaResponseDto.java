/*
 * Response shape for an activity summary grouped by area. It holds per-area totals with
 * per-feature counts, workspace volume items, engagement figures and a separate legacy section.
 */
package com.calvitra.activitylog.dto;

import java.util.List;

public record ActivitySummaryByAreaResponseDto(
    ActivityRangeDto range,
    String source,
    int totalActions,
    List<AreaSummaryDto> areas,
    List<WorkspaceVolumeItemDto> workspaceVolume,
    EngagementDto engagement,
    LegacyVtDocsDto legacyVtDocs
) {

    /**
     * A different type from the nested AreaSummaryDto of the same name in the by-user response, so
     * the two cannot be swapped.
     */
    public record AreaSummaryDto(
        String area,
        String label,
        int total,
        List<FeatureCountDto> features
    ) {}

    public record FeatureCountDto(String subArea, String label, int value) {}

    public record WorkspaceVolumeItemDto(String key, String area, int value) {}

    public record EngagementDto(
        int activeUsers,
        int totalUsers,
        int usersLoggedIn,
        int usersNotLoggedIn
    ) {}

    public record LegacyVtDocsDto(
        int total,
        List<FeatureCountDto> features
    ) {}
}
