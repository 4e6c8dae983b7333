/*
 * One page of the activity log: the applied offset and page size, the total without and with the
 * search filter, and the rows.
 */
package com.calvitra.activitylog.dto;

import java.util.List;

public record ActivityLogPageDto(int offset, int pageSize, int total, int filteredTotal,
                                 List<ActivityLogEntryDto> rows) {
}
