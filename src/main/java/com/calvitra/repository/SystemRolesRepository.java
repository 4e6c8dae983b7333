/*
 * Reads the system-wide roles (system_admin, customer_success, feature_flag) of users from the
 * system_roles table joined to roles.
 */
package com.calvitra.repository;

import com.calvitra.enums.Roles.SystemRoles;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.SystemRoles.SYSTEM_ROLES;

@Repository
@RequiredArgsConstructor
public class SystemRolesRepository {

    private final DSLContext dslContext;

    /** The user's system roles; names are matched ignoring case, unknown role names are skipped. */
    public List<SystemRoles> getRolesForUser(String username) {
        return dslContext.select(ROLES.ROLE_NAME)
                .from(SYSTEM_ROLES.join(ROLES).on(ROLES.ROLE_ID.eq(SYSTEM_ROLES.ROLE_ID)))
                .where(SYSTEM_ROLES.USER_NAME.equalIgnoreCase(username))
                .fetch(ROLES.ROLE_NAME)
                .stream()
                .map(SystemRoles::findRoleByName)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }
}
