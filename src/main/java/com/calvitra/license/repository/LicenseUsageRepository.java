/*
 * Counts licence seats in use. A seat is taken by a user holding the licensed "user" role in a
 * workspace; on an on-premises installation one user takes one seat however many workspaces they
 * are licensed in. Workspaces may reserve seats (workspace property reserved_licenses) that other
 * workspaces cannot use.
 */
package com.calvitra.license.repository;

import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.UserRoles.USER_ROLES;
import static com.calvitra.documentstore.db.tables.WorkspaceProps.WORKSPACE_PROPS;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;

import com.calvitra.enums.Roles;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.math.NumberUtils;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Every count joins workspace_users to user_roles to roles and filters with holdsUserRole, so only
 * memberships carrying the user role take seats. Each failure is logged and rethrown as an
 * SQLException with a fixed message.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class LicenseUsageRepository {

    /**
     * Property name under which a workspace's reservation is stored in workspace_props; the reader
     * and the writer below both use it.
     */
    static final String RESERVED_LICENSES = "reserved_licenses";

    private final DSLContext dslContext;

    /**
     * Shared filter for every count; a membership holding only other roles is never counted.
     */
    private Condition holdsUserRole() {
        return ROLES.ROLE_NAME.eq(Roles.UserRoles.USER.getRoleName());
    }

    /** Distinct users licensed in at least one workspace. */
    public int countLicensedUsers() throws SQLException {
        try {
            // Names are lower-cased before the distinct count, so names that differ only in case
            // take one seat. For example, "Alice" in workspace 1 and "alice" in workspace 2 count
            // as 1. A user holding the role in several workspaces also counts once.
            return dslContext.select(DSL.countDistinct(DSL.lower(WORKSPACE_USERS.USER_NAME)))
                    .from(WORKSPACE_USERS)
                    .join(USER_ROLES).on(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                    .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID))
                    .where(holdsUserRole())
                    .fetchOne(0, Integer.class);
        } catch (Exception e) {
            log.error("Error counting licensed users", e);
            throw new SQLException("Error counting licensed users");
        }
    }

    /** Users licensed in more than one workspace. */
    public int countMultiWorkspaceLicensedUsers() throws SQLException {
        try {
            // Gives one row per lower-cased user name whose role-holding memberships span more
            // than one distinct workspace. A user in workspaces 1 and 2 yields a row, but a user
            // with two memberships in workspace 1 only does not.
            var perUser = dslContext.select(DSL.lower(WORKSPACE_USERS.USER_NAME))
                    .from(WORKSPACE_USERS)
                    .join(USER_ROLES).on(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                    .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID))
                    .where(holdsUserRole())
                    .groupBy(DSL.lower(WORKSPACE_USERS.USER_NAME))
                    .having(DSL.countDistinct(WORKSPACE_USERS.WORKSPACE_ID).gt(1));
            // fetchCount counts the rows of the grouped query, which is the number of such users.
            return dslContext.fetchCount(perUser);
        } catch (Exception e) {
            log.error("Error counting multi-workspace users", e);
            throw new SQLException("Error counting licensed users");
        }
    }

    /** Licensed users per workspace (workspaces without any are absent). */
    public Map<Integer, Integer> countLicensedUsersByWorkspace() throws SQLException {
        try {
            Map<Integer, Integer> counts = new HashMap<>();
            // Counts are kept per workspace, so a user licensed in two workspaces appears in both
            // entries. Summing the map can therefore exceed countLicensedUsers.
            dslContext.select(WORKSPACE_USERS.WORKSPACE_ID, DSL.countDistinct(WORKSPACE_USERS.USER_NAME))
                    .from(WORKSPACE_USERS)
                    .join(USER_ROLES).on(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                    .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID))
                    .where(holdsUserRole())
                    .groupBy(WORKSPACE_USERS.WORKSPACE_ID)
                    .forEach(r -> counts.put(r.value1(), r.value2()));
            return counts;
        } catch (Exception e) {
            log.error("Error counting licensed users by workspace", e);
            throw new SQLException("Error counting licensed users");
        }
    }

    /** Seats reserved per workspace (only workspaces with a positive reservation). */
    public Map<Integer, Integer> getReservedLicensesByWorkspace() throws SQLException {
        try {
            Map<Integer, Integer> reserved = new HashMap<>();
            dslContext.select(WORKSPACE_PROPS.WORKSPACE_ID, WORKSPACE_PROPS.PROP_VALUE)
                    .from(WORKSPACE_PROPS)
                    .where(WORKSPACE_PROPS.PROP_NAME.eq(RESERVED_LICENSES))
                    .forEach(r -> {
                        // The value is trimmed and then parsed. toInt falls back to 0 for null or
                        // non-numeric text, so " 5 " gives 5 and "abc" gives 0.
                        int value = NumberUtils.toInt(r.value2() == null ? null : r.value2().trim(), 0);
                        // Zero and negative reservations are left out, so the map holds only
                        // positive values.
                        if (value > 0) {
                            reserved.put(r.value1(), value);
                        }
                    });
            return reserved;
        } catch (Exception e) {
            log.error("Error reading reserved licences", e);
            throw new SQLException("Error reading reserved licenses");
        }
    }

    /** Stores the workspace's seat reservation (0 removes it). */
    public void setReservedLicenses(int workspaceId, int reservedLicenses) throws SQLException {
        try {
            // The delete comes first so the write replaces any earlier reservation rows for this
            // workspace. After the insert, at most one remains.
            dslContext.deleteFrom(WORKSPACE_PROPS)
                    .where(WORKSPACE_PROPS.WORKSPACE_ID.eq(workspaceId))
                    .and(WORKSPACE_PROPS.PROP_NAME.eq(RESERVED_LICENSES))
                    .execute();
            // Zero or a negative count stores nothing, which matches the reader ignoring
            // non-positive values.
            if (reservedLicenses > 0) {
                dslContext.insertInto(WORKSPACE_PROPS, WORKSPACE_PROPS.WORKSPACE_ID, WORKSPACE_PROPS.PROP_NAME,
                                WORKSPACE_PROPS.PROP_VALUE)
                        .values(workspaceId, RESERVED_LICENSES, String.valueOf(reservedLicenses))
                        .execute();
            }
        } catch (Exception e) {
            log.error("Error storing reserved licences of workspace {}", workspaceId, e);
            throw new SQLException("Error storing reserved licenses");
        }
    }
}
