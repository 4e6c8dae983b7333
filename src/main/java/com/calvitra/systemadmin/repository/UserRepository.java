/*
 * User-account writes that only system administration makes: the system-admin role, and the
 * passwords of every non-system-admin user when the sign-in method changes.
 */
package com.calvitra.systemadmin.repository;

import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.SystemRoles.SYSTEM_ROLES;
import static com.calvitra.documentstore.db.tables.Users.USERS;

import com.calvitra.enums.Roles;

import java.sql.SQLException;
import java.time.LocalDate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * The explicit bean name is what qualifiers use to inject this repository.
 */
@Slf4j
@Repository("SystemAdminUserRepository")
@RequiredArgsConstructor
public class UserRepository {

    private final DSLContext dslContext;

    /**
     * Sets the stored password (already hashed, or null for SSO-only accounts) and the one-time
     * flag of every user who is not a system admin.
     */
    public void updateBulkPasswordsForNonSystemAdminUsers(String passwordHash, boolean oneTimePassword)
            throws SQLException {
        // Any failure, including jOOQ's own exceptions, is logged with its cause and rethrown as a
        // SQLException with a fixed message, so the caller sees only that text.
        try {
            // Names are compared lowercased on both sides, so a user whose system-role row differs
            // only in letter case still counts as an admin and keeps the password; every other
            // user gets the hash, the flag and today's date as last change.
            dslContext.update(USERS)
                    .set(USERS.USER_PASS, passwordHash)
                    .set(USERS.ONE_TIME_PASSWORD, oneTimePassword)
                    .set(USERS.LAST_PASSWORD_CHANGE, LocalDate.now())
                    .where(DSL.lower(USERS.USER_NAME).notIn(
                            DSL.select(DSL.lower(SYSTEM_ROLES.USER_NAME))
                                    .from(SYSTEM_ROLES)
                                    .join(ROLES).on(ROLES.ROLE_ID.eq(SYSTEM_ROLES.ROLE_ID))
                                    .where(ROLES.ROLE_NAME.eq(Roles.SystemRoles.SYSTEM_ADMIN.getRoleName()))))
                    .execute();
        } catch (Exception e) {
            log.error("Error updating passwords", e);
            throw new SQLException("Error updating passwords");
        }
    }

    /** Grants or removes the system-admin role. */
    public void setSystemAdmin(String username, boolean systemAdmin) throws SQLException {
        try {
            // The role id is looked up by name on each call; jOOQ's fetchOne throws if more than
            // one role carries that name, which the catch below turns into a SQLException.
            Integer roleId = dslContext.select(ROLES.ROLE_ID)
                    .from(ROLES)
                    .where(ROLES.ROLE_NAME.eq(Roles.SystemRoles.SYSTEM_ADMIN.getRoleName()))
                    .fetchOne(ROLES.ROLE_ID);
            if (roleId == null) {
                // Thrown inside the try, so the caller receives it as the generic SQLException.
                throw new IllegalStateException("Role system_admin is missing");
            }
            // Deleting before inserting makes the call repeatable: granting twice leaves one row,
            // revoking from a non-admin deletes nothing, and an existing row in other letter case
            // is replaced by one with the username as given.
            dslContext.deleteFrom(SYSTEM_ROLES)
                    .where(SYSTEM_ROLES.USER_NAME.equalIgnoreCase(username))
                    .and(SYSTEM_ROLES.ROLE_ID.eq(roleId))
                    .execute();
            if (systemAdmin) {
                dslContext.insertInto(SYSTEM_ROLES, SYSTEM_ROLES.USER_NAME, SYSTEM_ROLES.ROLE_ID)
                        .values(username, roleId)
                        .execute();
            }
        } catch (Exception e) {
            log.error("Error setting the system-admin role of {}", username, e);
            throw new SQLException("Error setting system admin role");
        }
    }

    /** Removes every system role of the user. */
    public void removeSystemRoles(String username) throws SQLException {
        try {
            // Removes roles of every kind, not only system admin, matching the username
            // case-insensitively.
            dslContext.deleteFrom(SYSTEM_ROLES).where(SYSTEM_ROLES.USER_NAME.equalIgnoreCase(username)).execute();
        } catch (Exception e) {
            log.error("Error removing system roles of {}", username, e);
            throw new SQLException("Error removing system roles");
        }
    }
}
