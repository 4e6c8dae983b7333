/*
 * Carries the workspace id, the acting workspace user id and the username for one prompts request.
 * resolve reads the workspace and username from the current Context, then looks up the workspace
 * user id.
 */
package com.calvitra.prompts.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.entity.Context;

import java.sql.SQLException;

/**
 * The identity a prompts-library operation runs under: the workspace, the
 * acting workspace user, and that user's username, resolved from the request
 * {@link Context} and the workspace-user link.
 *
 * @param workspaceId     from the request's {@link Context}
 * @param workspaceUserId resolved from {@code workspaceUsersRepository.getWorkspaceUserId(workspaceId, username)}
 * @param username        from the request's {@link Context}
 */
public record PromptRequestContext(int workspaceId, int workspaceUserId, String username) {

    /**
     * Resolves the context for the current request.
     *
     * @throws SQLException if the workspace-user lookup fails
     */
    public static PromptRequestContext resolve(ContextManagerService contextManagerService,
                                               WorkspaceUsersRepository workspaceUsersRepository)
            throws SQLException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        // A failing lookup throws SQLException, which reaches every PromptCategoriesService method
        // that resolves a context.
        int workspaceUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, context.getUsername());
        return new PromptRequestContext(workspaceId, workspaceUserId, context.getUsername());
    }
}
