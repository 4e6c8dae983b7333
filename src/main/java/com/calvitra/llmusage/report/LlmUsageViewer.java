/*
 * Immutable pairing of a workspace, a view scope and an optional user. The constructor enforces
 * that the whole-workspace view has no user and every other view has one. The three factory
 * methods build the valid shapes directly.
 */
package com.calvitra.llmusage.report;

/**
 * The viewer an AI-usage location reads on behalf of.
 *
 * @param workspaceId workspace being reported
 * @param scope report scope
 * @param userName username for {@link LlmUsageViewScope#OWN} or the displayed
 *        user for {@link LlmUsageViewScope#WORKSPACE_USER}; {@code null} for
 *        the whole workspace
 */
public record LlmUsageViewer(int workspaceId, LlmUsageViewScope scope, String userName) {

    public LlmUsageViewer {
        // A null scope is rejected before the user check, which compares against the scope.
        if (scope == null) {
            throw new IllegalArgumentException("scope is required");
        }
        // The inequality holds exactly when being WORKSPACE and having a null user disagree. So
        // OWN or WORKSPACE_USER with a null user throws, and WORKSPACE with any username throws
        // too.
        if ((scope == LlmUsageViewScope.WORKSPACE) != (userName == null)) {
            throw new IllegalArgumentException("Only the whole-workspace view has no user");
        }
    }

    /** Viewer reading only their own usage. */
    public static LlmUsageViewer own(int workspaceId, String userName) {
        // The user is not checked here. A null user fails in the constructor, because OWN requires
        // one.
        return new LlmUsageViewer(workspaceId, LlmUsageViewScope.OWN, userName);
    }

    /** Viewer with the whole workspace in scope. */
    public static LlmUsageViewer workspace(int workspaceId) {
        // Passes null, which the constructor requires for the whole-workspace view.
        return new LlmUsageViewer(workspaceId, LlmUsageViewScope.WORKSPACE, null);
    }

    /** Viewer reading one user's usage within the workspace. */
    public static LlmUsageViewer workspaceUser(int workspaceId, String userName) {
        // A null user fails in the constructor, because WORKSPACE_USER requires one.
        return new LlmUsageViewer(workspaceId, LlmUsageViewScope.WORKSPACE_USER, userName);
    }
}
