/*
 * Holds a time window and an optional source filter for activity log queries.
 */
package com.calvitra.activitylog.dto;

import java.time.OffsetDateTime;
import java.util.Set;

/**
 * Inclusive-{@code fromInclusive} / exclusive-{@code toExclusive} bounds for an
 * activity log query, with an optional set of {@code sourceNames}; the source
 * restriction applies only when {@link #restrictsSource()} is {@code true}.
 */
public record ActivityLogBounds(OffsetDateTime fromInclusive, OffsetDateTime toExclusive, Set<String> sourceNames) {

    public boolean restrictsSource() {
        // A null set and an empty set both mean no restriction, so Set.of() yields false.
        return sourceNames != null && !sourceNames.isEmpty();
    }
}
