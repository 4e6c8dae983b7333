package com.calvitra.entitysummary.repository;

import com.calvitra.entitysummary.dto.EntitySummaryResponse;

/** The counts and statuses of one entity's summary. */
public record SummaryCounts(EntitySummaryResponse.ReportCounts reportCounts,
                            EntitySummaryResponse.MatrixShredTotals matrixShreds,
                            String outlineStatus,
                            Boolean hasTechnicalAlignment) {
}
