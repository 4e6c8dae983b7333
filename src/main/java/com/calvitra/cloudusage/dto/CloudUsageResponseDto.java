/*
 * Holds the aggregated cloud usage report: the covered range, workspace counters, the
 * section-count columns and one row per workspace. workspaceCount and truncated are stored apart
 * from rows, not derived from its size.
 */
package com.calvitra.cloudusage.dto;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

/**
 * The aggregated cloud usage report.
 */
public record CloudUsageResponseDto(
        CoverageDto coverage,
        CountersDto counters,
        int workspaceCount,
        boolean truncated,
        List<SectionColumnDto> sectionColumns,
        List<WorkspaceRowDto> rows
) {

    /** One section-count column. */
    public record SectionColumnDto(String key, String area, String areaLabel, String label) {}

    /**
     * rangeId names the chosen range, and from and to hold its dates.
     */
    public record CoverageDto(String rangeId, String label, LocalDate from, LocalDate to) {}

    /**
     * The record does not check that total equals active plus inactive.
     */
    public record CountersDto(int total, int active, int inactive) {}

    /**
     * {@code licenseType} is the raw licence type; {@code licenseTypeLabel} is its display name.
     */
    public record WorkspaceRowDto(
            int workspaceId,
            String workspaceName,
            String licenseType,
            String licenseTypeLabel,
            boolean internal,
            LocalDate expiryDate,
            int totalLicences,
            int licencesUsed,
            int signIns,
            OffsetDateTime lastActive,
            int totalActions,
            Map<String, Integer> sections
    ) {}
}
