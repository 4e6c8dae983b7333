/*
 * Body of a pipeline CSV export: the ids visible in the list (all when null), the list's sort and
 * the user's time zone for dates.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

public record PipelineCsvExportRequest(List<Integer> ids, String sortColumn, String sortOrder, String timeZone) {
}
