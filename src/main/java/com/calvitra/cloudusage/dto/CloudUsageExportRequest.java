package com.calvitra.cloudusage.dto;

import java.time.LocalDate;

/**
 * Download parameters for the cloud usage export.
 */
public record CloudUsageExportRequest(
        String range,
        LocalDate from,
        LocalDate to,
        String source,
        String accountType,
        String detail,
        String search,
        String breakdown,
        String sortBy,
        String sortDir
) {
}
