/*
 * User-store operations shared by the login paths and the usage reports: the workspace a user
 * signs in to, the outcome of a password check, stored preferences and per-workspace licence
 * usage.
 */
package com.calvitra.usermanagement;

import static com.calvitra.documentstore.db.tables.CloudLicenses.CLOUD_LICENSES;
import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.UserRoles.USER_ROLES;
import static com.calvitra.documentstore.db.tables.Users.USERS;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;
import static com.calvitra.documentstore.db.tables.Workspaces.WORKSPACES;

import com.calvitra.enums.Roles;
import com.calvitra.license.entity.LicenseType;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class UserManager {

  /** Result of checking a username and password. */
  public enum AuthenticationStatus {
    /** The password matches and may be used. */
    PASSED,
    /** Unknown user or wrong password. */
    FAILED,
    /** The password matches but was issued for one use and must be changed now. */
    ONE_TIME_PASSWORD,
    /** The password matches but is older than the password expiry period. */
    PASSWORD_EXPIRED
  }

  private final DSLContext dslContext;

  /**
   * The workspace a user signs in to: the stored default workspace while the user still belongs to
   * it, otherwise the lowest-numbered workspace the user belongs to.
   *
   * @throws UserManagementException when the user is unknown or belongs to no workspace
   */
  public int getUserWorkspaceId(String username) throws UserManagementException {
    try {
      Integer defaultWorkspace = dslContext.select(USERS.DEFAULT_WORKSPACE)
          .from(USERS)
          .where(USERS.USER_NAME.equalIgnoreCase(username))
          .fetchOptional(USERS.DEFAULT_WORKSPACE)
          .orElseThrow(() -> new UserManagementException("User " + username + " not found"));
      List<Integer> memberOf = dslContext.select(WORKSPACE_USERS.WORKSPACE_ID)
          .from(WORKSPACE_USERS)
          .where(WORKSPACE_USERS.USER_NAME.equalIgnoreCase(username))
          .orderBy(WORKSPACE_USERS.WORKSPACE_ID.asc())
          .fetch(WORKSPACE_USERS.WORKSPACE_ID);
      if (defaultWorkspace != null && memberOf.contains(defaultWorkspace)) {
        return defaultWorkspace;
      }
      if (memberOf.isEmpty()) {
        throw new UserManagementException("User " + username + " does not belong to any workspace");
      }
      return memberOf.get(0);
    } catch (UserManagementException e) {
      throw e;
    } catch (Exception e) {
      log.error("Error getting the workspace of user {}", username, e);
      throw new UserManagementException("Error getting the user's workspace", e);
    }
  }

  /**
   * Replaces the stored preferences (JSON object text) of the user.
   *
   * @throws UserManagementException when the user is unknown or the update fails
   */
  public void updateUserPreferences(String username, String preferences) throws UserManagementException {
    int updated;
    try {
      updated = dslContext.update(USERS)
          .set(USERS.PREFERENCES, preferences)
          .where(USERS.USER_NAME.equalIgnoreCase(username))
          .execute();
    } catch (Exception e) {
      log.error("Error updating preferences of user {}", username, e);
      throw new UserManagementException("Error updating user preferences", e);
    }
    if (updated == 0) {
      throw new UserManagementException("User " + username + " not found");
    }
  }

  /**
   * Licence usage of every workspace whose cloud licence has the given type (every licensed
   * workspace when the type is null), ordered by workspace name.
   */
  public List<WorkspaceUsage> getUsage(LicenseType licenseType) throws SQLException {
    Field<Integer> licensedUsers = DSL.field(DSL.selectCount()
        .from(WORKSPACE_USERS)
        .join(USER_ROLES).on(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
        .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID))
        .where(WORKSPACE_USERS.WORKSPACE_ID.eq(WORKSPACES.ID))
        .and(ROLES.ROLE_NAME.eq(Roles.UserRoles.USER.getRoleName()))).as("licensed_users");
    Field<Integer> totalUsers = DSL.field(DSL.selectCount()
        .from(WORKSPACE_USERS)
        .where(WORKSPACE_USERS.WORKSPACE_ID.eq(WORKSPACES.ID))).as("total_users");
    try {
      return dslContext.select(WORKSPACES.ID, WORKSPACES.WORKSPACE_NAME, WORKSPACES.LAST_SIGN_IN,
              CLOUD_LICENSES.LICENSE_TYPE, CLOUD_LICENSES.NUMBER_USERS, CLOUD_LICENSES.EXPIRY_DATE,
              licensedUsers, totalUsers)
          .from(WORKSPACES)
          .join(CLOUD_LICENSES).on(CLOUD_LICENSES.WORKSPACE_ID.eq(WORKSPACES.ID))
          .where(licenseType == null ? DSL.noCondition()
              : CLOUD_LICENSES.LICENSE_TYPE.equalIgnoreCase(licenseType.getLicenseTypeName())
                  .or(CLOUD_LICENSES.LICENSE_TYPE.equalIgnoreCase(licenseType.name())))
          .orderBy(WORKSPACES.WORKSPACE_NAME.asc())
          .fetch(r -> WorkspaceUsage.builder()
              .workspaceId(r.get(WORKSPACES.ID))
              .workspaceName(r.get(WORKSPACES.WORKSPACE_NAME))
              .lastSignIn(r.get(WORKSPACES.LAST_SIGN_IN))
              .licenseType(toLicenseType(r.get(CLOUD_LICENSES.LICENSE_TYPE)))
              .numberOfLicenses(r.get(CLOUD_LICENSES.NUMBER_USERS) == null ? 0 : r.get(CLOUD_LICENSES.NUMBER_USERS))
              .expiryDate(r.get(CLOUD_LICENSES.EXPIRY_DATE))
              .licensedUsers(r.get(licensedUsers))
              .totalUsers(r.get(totalUsers))
              .build());
    } catch (Exception e) {
      log.error("Error getting workspace usage", e);
      throw new SQLException("Error getting workspace usage");
    }
  }

  private static LicenseType toLicenseType(String stored) {
    try {
      return LicenseType.fromLicenseTypeName(stored);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
