/*
 * Membership of users in workspaces (workspace_users: id, user_name, workspace_id) and the
 * workspace roles attached to a membership (user_roles joined to roles). A membership id is the
 * "workspace user id" that owners, assignees and recipients are stored under. User names are
 * compared ignoring case. A licensed member is one holding the user role.
 */
package com.calvitra.common.repository;

import com.calvitra.common.dto.WorkspaceUserWithId;
import com.calvitra.enums.Roles;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.UserRoles.USER_ROLES;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;
import static com.calvitra.utils.CommonUtils.getStackTrace;

/**
 * Failure handling differs between methods. getUsername, getWorkspaceUsersExcludingUsers and
 * hasRoleInAnyWorkspace log errors and rethrow them as SQLException. The methods without a try
 * block let jOOQ's runtime exceptions reach the caller.
 */
@Slf4j
@Repository
public class WorkspaceUsersRepository {

    private final DSLContext dslContext;

    public WorkspaceUsersRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /** The membership id of the user in the workspace, if the user is a member. */
    public Optional<Integer> findWorkspaceUserId(int workspaceId, String username) {
        // A null name counts as no membership; without this check, isUser would throw on
        // username.toLowerCase(). The other callers of isUser have no such check, so a null name
        // throws NullPointerException there.
        if (username == null) {
            return Optional.empty();
        }
        // With limit(1), fetchOptional yields one id even when several rows match the name
        // ignoring case; which row wins is not ordered.
        return dslContext.select(WORKSPACE_USERS.ID)
                .from(WORKSPACE_USERS)
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .and(isUser(username))
                .limit(1)
                .fetchOptional(WORKSPACE_USERS.ID);
    }

    /** Like findWorkspaceUserId, for callers that require membership. */
    public int getWorkspaceUserId(int workspaceId, String username) throws SQLException {
        // This SQLException is thrown only for a missing membership; query errors still arrive as
        // jOOQ runtime exceptions.
        return findWorkspaceUserId(workspaceId, username)
                .orElseThrow(() -> new SQLException("User " + username + " is not a member of workspace " + workspaceId));
    }

    /** All membership ids of the user, one per workspace. */
    public List<Integer> getWorkspaceUserIdsForUser(String username) {
        return dslContext.select(WORKSPACE_USERS.ID)
                .from(WORKSPACE_USERS)
                .where(isUser(username))
                .fetch(WORKSPACE_USERS.ID);
    }

    /**
     * Resolves a membership id back to the user name with its stored case; an unknown id is an
     * error, not null.
     */
    public String getUsername(int workspaceUserId) throws SQLException {
        try {
            String username = dslContext.select(WORKSPACE_USERS.USER_NAME)
                    .from(WORKSPACE_USERS)
                    .where(WORKSPACE_USERS.ID.eq(workspaceUserId))
                    .fetchOne(WORKSPACE_USERS.USER_NAME);
            if (username == null) {
                throw new SQLException("No workspace user " + workspaceUserId);
            }
            return username;
        } catch (SQLException e) {
            // The SQLException thrown above for an unknown id is rethrown as is, so the generic
            // message below does not replace its specific one.
            throw e;
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting workspace user");
        }
    }

    /** The members of the workspace, by user name, except the given user names (any case). */
    public List<WorkspaceUserWithId> getWorkspaceUsersExcludingUsers(int workspaceId, List<String> excludedUsernames)
            throws SQLException {
        try {
            Condition condition = WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId);
            // With a null or empty exclusion list, no filter is added and every member of the
            // workspace is returned.
            if (excludedUsernames != null && !excludedUsernames.isEmpty()) {
                // Both sides are lower-cased, so excluding "Alice" also excludes a stored "ALICE".
                condition = condition.and(DSL.lower(WORKSPACE_USERS.USER_NAME)
                        .notIn(excludedUsernames.stream().map(String::toLowerCase).toList()));
            }
            return dslContext.select(WORKSPACE_USERS.ID, WORKSPACE_USERS.USER_NAME)
                    .from(WORKSPACE_USERS)
                    .where(condition)
                    .orderBy(WORKSPACE_USERS.USER_NAME)
                    .fetch(r -> new WorkspaceUserWithId(r.value1(), r.value2()));
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting workspace users");
        }
    }

    /**
     * Uses the same case-insensitive match as findWorkspaceUserId, so a null name gives false.
     */
    public boolean isUserInWorkspace(String username, int workspaceId) {
        return findWorkspaceUserId(workspaceId, username).isPresent();
    }

    /**
     * An id that exists but belongs to a different workspace gives false.
     */
    public boolean isUserInWorkspace(int workspaceUserId, int workspaceId) {
        return dslContext.fetchExists(WORKSPACE_USERS,
                WORKSPACE_USERS.ID.eq(workspaceUserId).and(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId)));
    }

    /**
     * True when at least one user_roles row links the user's membership in this workspace to a
     * role with the given name.
     */
    public boolean hasRoleInWorkspace(int workspaceId, String username, Roles.UserRoles role) {
        return dslContext.fetchExists(dslContext.selectOne()
                .from(WORKSPACE_USERS
                        .join(USER_ROLES).on(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                        .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID)))
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .and(isUser(username))
                .and(ROLES.ROLE_NAME.eq(role.getRoleName())));
    }

    /**
     * Uses the same join as hasRoleInWorkspace but without the workspace filter, so one membership
     * anywhere holding the role is enough.
     */
    public boolean hasRoleInAnyWorkspace(String username, Roles.UserRoles role) throws SQLException {
        try {
            return dslContext.fetchExists(dslContext.selectOne()
                    .from(WORKSPACE_USERS
                            .join(USER_ROLES).on(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                            .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID)))
                    .where(isUser(username))
                    .and(ROLES.ROLE_NAME.eq(role.getRoleName())));
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error reading roles of user");
        }
    }

    /** The given membership ids that hold the user role, in the given order. */
    public Set<Integer> filterLicensed(Collection<Integer> workspaceUserIds) {
        // Null or empty input returns a new empty set without running a query.
        if (workspaceUserIds == null || workspaceUserIds.isEmpty()) {
            return new LinkedHashSet<>();
        }
        // A single query fetches every licensed id among the input, and the HashSet makes each
        // lookup in the loop below constant time.
        Set<Integer> licensed = new java.util.HashSet<>(dslContext.select(USER_ROLES.WORKSPACE_USER_ID)
                .from(USER_ROLES.join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID)))
                .where(USER_ROLES.WORKSPACE_USER_ID.in(workspaceUserIds))
                .and(ROLES.ROLE_NAME.eq(Roles.UserRoles.USER.getRoleName()))
                .fetch(USER_ROLES.WORKSPACE_USER_ID));
        Set<Integer> result = new LinkedHashSet<>();
        // Looping over the input rather than the query result keeps the caller's order and drops
        // duplicates: input [7, 3, 7] with 3 and 7 licensed gives {7, 3}.
        for (Integer id : workspaceUserIds) {
            if (licensed.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Matches names ignoring case by comparing lower(user_name) in SQL with the name lower-cased
     * in Java; username must not be null.
     */
    private static Condition isUser(String username) {
        return DSL.lower(WORKSPACE_USERS.USER_NAME).eq(username.toLowerCase());
    }
}
