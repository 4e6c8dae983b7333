/*
 * One page of an activity feed (owner, entity or style guides): offset, page size, total and rows.
 */
package com.calvitra.activitylog.dto;

import java.util.List;

public record ActivityFeedResponseDto(int offset, int pageSize, int total, List<ActivityFeedRowDto> rows) {
}
