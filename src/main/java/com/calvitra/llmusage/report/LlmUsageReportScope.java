/*
 * Carries the filter that LlmUsageReportRepository turns into its event WHERE clause, and checks
 * it once at construction.
 */
package com.calvitra.llmusage.report;

import java.time.OffsetDateTime;
import java.util.Set;

/**
 * The database slice a report reads: one workspace, optionally one user, whether the system
 * health check counts, the call sources, and the start of the retained days.
 */
public record LlmUsageReportScope(
        int workspaceId,
        String userName,
        boolean includeSystemHealth,
        Set<String> sources,
        OffsetDateTime retainedSince) {

    /** At least one source and the retention cutoff are required. */
    public LlmUsageReportScope {
        // An empty set would give an empty IN list, and a null cutoff would leave the query with
        // no lower bound.
        if (sources == null || sources.isEmpty()) {
            throw new IllegalArgumentException("A usage report needs at least one source");
        }
        if (retainedSince == null) {
            throw new IllegalArgumentException("A usage report needs the retention cutoff");
        }
        // Set.copyOf gives an unmodifiable set and rejects null elements, so later changes to the
        // caller's set do not reach the query.
        sources = Set.copyOf(sources);
    }
}
