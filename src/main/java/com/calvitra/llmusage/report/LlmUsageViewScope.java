/*
 * Names which slice of a workspace's AI usage a view reads, and answers two questions about it.
 * Both views other than OWN count as workspace-level views, and only WORKSPACE reports system
 * health.
 */
package com.calvitra.llmusage.report;

/**
 * Which set of usage a location is reading, within the viewer's workspace.
 */
public enum LlmUsageViewScope {
    /**
     * The viewer's own usage.
     */
    OWN,
    /**
     * The workspace as a whole.
     */
    WORKSPACE,
    /**
     * One user in the workspace, as seen by the workspace.
     */
    WORKSPACE_USER;

    /**
     * Whether this is a workspace-level view rather than the viewer's own.
     */
    public boolean isWorkspaceAdminView() {
        // True for WORKSPACE and WORKSPACE_USER.
        return this != OWN;
    }

    /**
     * Whether this view reports system health, which only the whole-workspace view does.
     */
    public boolean includesSystemHealth() {
        // WORKSPACE_USER is excluded even though it is a workspace-level view.
        return this == WORKSPACE;
    }
}
