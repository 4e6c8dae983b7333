/*
 * The By User tile of the Customer Success workspace view: the per-user breakdown of the activity
 * summary with each user's last sign-in (null when none).
 */
package com.calvitra.cloudusage.dto;

import com.calvitra.activitylog.dto.ActivityRangeDto;
import com.calvitra.activitylog.dto.ActivitySummaryByUserResponseDto;

import java.time.OffsetDateTime;
import java.util.List;

public record CustomerSuccessActivitySummaryByUserResponseDto(
        ActivityRangeDto range,
        String source,
        int periodDays,
        List<CustomerSuccessUserSummaryRowDto> users) {

    public record CustomerSuccessUserSummaryRowDto(
            String userName,
            int total,
            List<ActivitySummaryByUserResponseDto.AreaSummaryDto> areas,
            OffsetDateTime lastActive) {
    }
}
