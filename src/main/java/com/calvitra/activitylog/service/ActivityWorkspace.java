/*
 * Turns the request Context into the workspace id that activity summaries are scoped to, failing
 * with a request error when none is selected; a static-only, package-private helper.
 */
package com.calvitra.activitylog.service;

import com.calvitra.activitylog.exception.InvalidActivitySummaryRequestException;
import com.calvitra.entity.Context;

/**
 * Resolves the calling workspace id for activity summaries. A missing Context
 * or a Context without a workspace id is rejected.
 */
final class ActivityWorkspace {

    private static final String NO_WORKSPACE_MESSAGE = "A workspace must be selected to view activity";

    private ActivityWorkspace() {
    }

    static int requireWorkspaceId(Context context) {
        if (context == null || context.getWorkspaceId() == null) {
            throw new InvalidActivitySummaryRequestException(NO_WORKSPACE_MESSAGE);
        }
        return context.getWorkspaceId();
    }
}
