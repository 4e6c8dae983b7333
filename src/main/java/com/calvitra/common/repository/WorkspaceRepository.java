/*
 * Workspace lookups used by the request context and the dashboard: a workspace by id, its name,
 * and the workspaces a user can work in (where the user holds the user or user-admin role).
 */
package com.calvitra.common.repository;

import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;
import com.calvitra.enums.Roles;
import com.calvitra.usermanagement.Workspace;

import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.UserRoles.USER_ROLES;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;
import static com.calvitra.documentstore.db.tables.Workspaces.WORKSPACES;
import static com.calvitra.utils.CommonUtils.getStackTrace;

@Slf4j
@Repository("CommonWorkspaceRepository")
public class WorkspaceRepository {

    private final DSLContext dslContext;

    public WorkspaceRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /** The workspace, or null when no workspace has this id. */
    public Workspace getWorkspaceDetails(int workspaceId) throws SQLException {
        try {
            WorkspacesRecord row = dslContext.selectFrom(WORKSPACES).where(WORKSPACES.ID.eq(workspaceId)).fetchOne();
            if (row == null) {
                return null;
            }
            Workspace workspace = new Workspace();
            workspace.setWorkspaceId(row.getId());
            workspace.setWorkspaceName(row.getWorkspaceName());
            workspace.setWorkspaceNotes(row.getNotes());
            workspace.setActive(Boolean.TRUE.equals(row.getActive()));
            return workspace;
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting workspace");
        }
    }

    /** The workspace's name, or null for an unknown id. */
    public String getWorkspaceName(int workspaceId) throws SQLException {
        try {
            return dslContext.select(WORKSPACES.WORKSPACE_NAME)
                    .from(WORKSPACES)
                    .where(WORKSPACES.ID.eq(workspaceId))
                    .fetchOne(WORKSPACES.WORKSPACE_NAME);
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting workspace name");
        }
    }

    /** The workspaces where the user (any case) holds the user or user-admin role, by name. */
    public List<WorkspacesRecord> getUserWorkspaces(String username) throws SQLException {
        try {
            return dslContext.selectFrom(WORKSPACES)
                    .where(WORKSPACES.ID.in(
                            dslContext.select(WORKSPACE_USERS.WORKSPACE_ID)
                                    .from(WORKSPACE_USERS
                                            .join(USER_ROLES).on(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                                            .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID)))
                                    .where(DSL.lower(WORKSPACE_USERS.USER_NAME).eq(username.toLowerCase()))
                                    .and(ROLES.ROLE_NAME.in(Roles.UserRoles.USER.getRoleName(),
                                            Roles.UserRoles.USER_ADMIN.getRoleName()))))
                    .orderBy(WORKSPACES.WORKSPACE_NAME)
                    .fetch();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting workspaces of user");
        }
    }
}
