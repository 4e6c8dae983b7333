/*
 * Carries the report's coverage, section columns and workspace rows, but leaves each workspace's
 * period breakdown to a supplied function, so per-period figures are built only when a caller asks
 * for one workspace.
 */
package com.calvitra.cloudusage.dto;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * One entry per reported workspace plus a deferred per-workspace period builder.
 */
public record CloudUsagePeriodsDto(
        CloudUsageResponseDto.CoverageDto coverage,
        List<CloudUsageResponseDto.SectionColumnDto> sectionColumns,
        List<CloudUsageResponseDto.WorkspaceRowDto> workspaces,
        Function<CloudUsageResponseDto.WorkspaceRowDto, List<PeriodRowDto>> periodBuilder
) {

    /**
     * Delegates to periodBuilder on every call and the record caches nothing, so repeated calls
     * build the list again.
     */
    public List<PeriodRowDto> periodsOf(CloudUsageResponseDto.WorkspaceRowDto workspace) {
        return periodBuilder.apply(workspace);
    }

    /** Usage figures for one period of a workspace. */
    public record PeriodRowDto(
            LocalDate periodStart,
            LocalDate periodEnd,
            int licencesUsed,
            int signIns,
            int totalActions,
            Map<String, Integer> sections
    ) {}
}
