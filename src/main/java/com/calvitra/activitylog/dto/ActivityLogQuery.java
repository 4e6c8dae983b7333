/*
 * Immutable query parameters for the activity log. The shorter constructors fill in defaults, and
 * withBounds makes a copy with bounds because record fields cannot be reassigned.
 */
package com.calvitra.activitylog.dto;

import com.calvitra.activitylog.enums.ActivityLogSort;
import com.calvitra.common.enums.SortDirection;

public record ActivityLogQuery(
    int workspaceId,
    String area,
    String search,
    ActivityLogSort sort,
    SortDirection order,
    int offset,
    int pageSize,
    boolean includeSystemWide,
    ActivityLogBounds bounds
) {
    /** Defaults {@code includeSystemWide} to false and {@code bounds} to null. */
    public ActivityLogQuery(int workspaceId, String area, String search, ActivityLogSort sort,
                            SortDirection order, int offset, int pageSize) {
        this(workspaceId, area, search, sort, order, offset, pageSize, false, null);
    }

    public ActivityLogQuery(int workspaceId, String area, String search, ActivityLogSort sort,
                            SortDirection order, int offset, int pageSize, boolean includeSystemWide) {
        // Delegates to the canonical constructor with bounds set to null, so a query built here
        // has no bounds until withBounds supplies them.
        this(workspaceId, area, search, sort, order, offset, pageSize, includeSystemWide, null);
    }

    /** Copy of this query with the given bounds. */
    public ActivityLogQuery withBounds(ActivityLogBounds newBounds) {
        // Every other component is carried over unchanged, and passing null gives a copy with no
        // bounds.
        return new ActivityLogQuery(workspaceId, area, search, sort, order, offset, pageSize,
            includeSystemWide, newBounds);
    }
}
