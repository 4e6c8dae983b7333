/*
 * Which stored workspace roles take effect. The feature and settings roles come with a licence,
 * that is with the licensed USER role: a member whose licence was taken away keeps them stored but
 * cannot use them. USER_ADMIN does not need a licence, so an administrator can still manage the
 * workspace's users and seats.
 */
package com.calvitra.security;

import com.calvitra.enums.Roles.UserRoles;

import java.util.List;

public final class LicensedRolePolicy {

    private LicensedRolePolicy() {
    }

    public static boolean requiresLicense(UserRoles role) {
        return role != UserRoles.USER && role != UserRoles.USER_ADMIN;
    }

    /** The roles that take effect, in stored order. */
    public static List<UserRoles> effectiveRoles(List<UserRoles> storedRoles) {
        if (storedRoles.contains(UserRoles.USER)) {
            return storedRoles;
        }
        return storedRoles.stream().filter(role -> !requiresLicense(role)).toList();
    }
}
