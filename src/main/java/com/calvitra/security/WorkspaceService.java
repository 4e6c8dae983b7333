/*
 * Authorization checks that return normally when a request is allowed and throw when it is not.
 * Two checks compare request values with the signed-in user's context, and one of them lets system
 * admins bypass the comparison. The other two ask repositories whether a user belongs to a
 * workspace or a dictionary exists in it.
 */
package com.calvitra.security;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.SecurityContextHolderService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.enums.Roles;
import com.calvitra.repository.DictionaryRepository;
import com.calvitra.security.exception.UnauthorizedException;

import java.io.IOException;
import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service("SecurityWorkspaceService")
@RequiredArgsConstructor
public class WorkspaceService {
    private static final String UNAUTHORIZED_REQUEST = "Unauthorized Request";

    private final ContextManagerService contextManagerService;
    private final SecurityContextHolderService securityContextHolderService;
    private final WorkspaceUsersRepository workspaceUsersRepository;
    private final DictionaryRepository dictionaryRepository;

    /**
     * The name comparison ignores case. A null requestUsername throws NullPointerException. A
     * mismatch is reported as an IOException, unlike the other checks, which throw
     * UnauthorizedException.
     */
    public void validateRequestUsername(String requestUsername) throws IOException {
        // The requested user must be the signed-in user
        if (!requestUsername.equalsIgnoreCase(contextManagerService.getContext().getUsername())) {
            throw new IOException(UNAUTHORIZED_REQUEST);
        }
    }

    /**
     * For example, a non-admin whose context workspace is 7 is rejected for workspace 9. Because
     * of short-circuiting, the context's workspace id is unboxed only for non-admins.
     */
    public void validateRequestWorkspace(int requestWorkspaceId) throws UnauthorizedException {
        // System admins can access any workspace
        boolean isSystemAdmin = securityContextHolderService.hasSystemRole(Roles.SystemRoles.SYSTEM_ADMIN);

        // Non-system admins must match their workspace context
        if (!isSystemAdmin && requestWorkspaceId != contextManagerService.getContext().getWorkspaceId().intValue()) {
            throw new UnauthorizedException(UNAUTHORIZED_REQUEST);
        }
    }

    /**
     * The answer comes only from the repository, with no system-admin bypass.
     */
    public void validateUserWorkspaceAccess(String username, int workspaceId) throws UnauthorizedException {
        if (!workspaceUsersRepository.isUserInWorkspace(username, workspaceId)) {
            throw new UnauthorizedException(UNAUTHORIZED_REQUEST);
        }
    }

    /**
     * A repository SQLException propagates unchanged to the caller.
     */
    public void validateDictionaryInWorkspace(int workspaceId, int dictionaryId) throws SQLException, UnauthorizedException {
        if (!dictionaryRepository.dictionaryExistsInWorkspace(workspaceId, dictionaryId)) {
            throw new UnauthorizedException(UNAUTHORIZED_REQUEST);
        }
    }
}
