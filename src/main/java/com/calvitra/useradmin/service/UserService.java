/*
 * Workspace-scoped user administration: every public method first reads the caller's username and
 * current workspace id from the Context held by contextManagerService, then delegates to the
 * workspace, user and license services. The caller can therefore only act on users in their own
 * current workspace. Creating a user and editing a user each run in one transaction, so the
 * account change and the permission change succeed or fail together. For editing, names and
 * password may only change for an account that is neither a system admin nor a member of more than
 * one workspace; for other accounts only permissions may change.
 */
package com.calvitra.useradmin.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.exception.LicenseException;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.documentstore.db.tables.records.UsersRecord;
import com.calvitra.entity.Context;
import com.calvitra.enums.Roles;
import com.calvitra.exception.DatabaseConnectionException;
import com.calvitra.license.entity.CloudLicense;
import com.calvitra.license.service.LicenseService;
import com.calvitra.repository.SystemRolesRepository;
import com.calvitra.security.exception.UnauthorizedException;
import com.calvitra.systemadmin.dto.CreateUserRequest;
import com.calvitra.systemadmin.dto.UsersResponse;
import com.calvitra.systemadmin.repository.AuthenticationRepository;
import com.calvitra.systemadmin.repository.WorkspaceRepository;
import com.calvitra.systemadmin.service.WorkspaceService;
import com.calvitra.useradmin.dto.EditUserAndPermissionsRequest;
import com.calvitra.useradmin.dto.ImportUsersWithRolesResponse;
import com.calvitra.usermanagement.UserManagementException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Objects;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service("UserAdminUserService")
public class UserService {

  /**
   * Message thrown by rejectAccountChanges when a request would change the name or password of a
   * system admin or of a user shared with other workspaces.
   */
  static final String ACCOUNT_MANAGED_BY_SYSTEM_ADMIN =
      "This user's name and password can only be changed by a system admin.";
  /**
   * Spring injects through the constructor, so the qualifiers on its parameters are the ones that
   * choose among beans of the same type.
   */
  @Qualifier("SystemAdminWorkspaceRepository")
  private final WorkspaceRepository workspaceRepository;
  private final LicenseService licenseService;
  private final ContextManagerService contextManagerService;

  /**
   * Fully qualified because this class is also named UserService; the common and system-admin
   * services are separate beans.
   */
  @Qualifier("CommonUserService")
  private final com.calvitra.common.service.UserService commonUserService;

  @Qualifier("SystemAdminUserService")
  private final com.calvitra.systemadmin.service.UserService systemAdminUserService;

  private final AuthenticationRepository authenticationRepository;
  private final SystemRolesRepository systemRolesRepository;

  private final WorkspaceService workspaceService;

  private final WorkspaceUsersRepository workspaceUsersRepository;

  @Qualifier("CommonUserRepository")
  private final UserRepository userRepository;

  public UserService(@Qualifier("SystemAdminWorkspaceRepository") final WorkspaceRepository workspaceRepository,
          final LicenseService licenseService, final ContextManagerService contextManagerService,
          @Qualifier("CommonUserService") final com.calvitra.common.service.UserService commonUserService,
          @Qualifier("SystemAdminUserService") final com.calvitra.systemadmin.service.UserService systemAdminUserService,
          final AuthenticationRepository authenticationRepository, final SystemRolesRepository systemRolesRepository,
          final WorkspaceService workspaceService, final WorkspaceUsersRepository workspaceUsersRepository,
          @Qualifier("CommonUserRepository") final UserRepository userRepository) {
    this.workspaceRepository = workspaceRepository;
    this.licenseService = licenseService;
    this.contextManagerService = contextManagerService;
    this.commonUserService = commonUserService;
    this.systemAdminUserService = systemAdminUserService;
    this.authenticationRepository = authenticationRepository;
    this.systemRolesRepository = systemRolesRepository;
    this.workspaceService = workspaceService;
    this.workspaceUsersRepository = workspaceUsersRepository;
    this.userRepository = userRepository;
  }

  /**
   * Remove user from workspace with userName. You cannot remove yourself from current workspace.
   * @param userName
   * @throws UnauthorizedException
   * @throws SQLException
   * @throws UserManagementException		will be thrown whenever trying to remove yourself
   * @throws LicenseException
   * @throws DatabaseConnectionException
   * @throws NamingException
   */
  public void removeUserFromWorkspace(String userName)
          throws UnauthorizedException, SQLException, UserManagementException, LicenseException, DatabaseConnectionException, NamingException {

    // Context supplies both the caller's identity for the self-check and the workspace the removal
    // applies to.
    Context ctx = contextManagerService.getContext();
    // The comparison ignores case, so a caller signed in as "bob" is refused when removing "Bob";
    // a null userName throws NullPointerException here.
    if (userName.equalsIgnoreCase(ctx.getUsername()))
      throw new UserManagementException("You cannot remove yourself from the current workspace");
    workspaceService.removeUserFromWorkspace(userName, ctx.getWorkspaceId());
  }

  /**
   * Create a new user with given name and password and then add him to current workspace.
   * @param createUserRequest	
   * @throws DatabaseConnectionException
   * @throws SQLException
   * @throws NamingException 
   * @throws UserManagementException 
   * @throws LicenseException 
   */
  @Transactional(rollbackFor = SQLException.class)
  public void createUserAndAddToWorkspace(CreateUserRequest createUserRequest)
          throws DatabaseConnectionException, SQLException, NamingException, UserManagementException, LicenseException {
    // Order matters: the account must exist before it can join the workspace, and membership must
    // exist before permissions are set on it. Under Spring's default rules, SQLException and
    // unchecked exceptions roll back all three steps; other checked exceptions, such as
    // LicenseException, do not.
    Context ctx = contextManagerService.getContext();
    commonUserService.createUser(createUserRequest.toUser(), false);
    // Workspace membership is added by username list, so the single new user is wrapped in a
    // one-element list.
    workspaceService.addUsersToWorkspace(ctx.getWorkspaceId(), Collections.singletonList(createUserRequest.getUserName()));
    // The permission flags are positional booleans, so this argument order must match
    // editUserPermissions exactly; swapping two adjacent flags still compiles but grants the wrong
    // role.
    workspaceService.editUserPermissions(ctx.getWorkspaceId(), createUserRequest.getUserName(), createUserRequest.isLicensed(),
        createUserRequest.isUserAdmin(), createUserRequest.isReadabilitySettingsAdmin(),
        createUserRequest.isAcronymSettingsAdmin(), createUserRequest.isDiscoverySettingsAdmin(),
        createUserRequest.isExcelOutputsAdmin(), createUserRequest.isDictionariesAdmin(),
        createUserRequest.isProposalStagesAdmin(), createUserRequest.isDocStyleTemplatesAdmin(),
		createUserRequest.isEditCurrenciesAdmin(), createUserRequest.isArchiveStatusesAdmin(),
		createUserRequest.isEditCustomFieldsAdmin(), createUserRequest.isShreddingTemplatesAdmin(),
		createUserRequest.isCustomCategoriesAdmin(), createUserRequest.isStyleGuidesAdmin(),
		createUserRequest.isWatchwordListsAdmin(), createUserRequest.isHyphenationListsAdmin(),
          createUserRequest.isProposalOutlinesAdmin());
  }

  /**
   * Import a set of users and their related roles from a CSV file into the current workspace.
   *
   * @param file                        csv file
   * @param requestPassword             user's password
   * @return the result of the import.
   * @throws LicenseException
   * @throws SQLException
   * @throws IOException
   * @throws UserManagementException
   * @throws DatabaseConnectionException
   * @throws NamingException
   */
  @Transactional(rollbackFor = SQLException.class)
  public ImportUsersWithRolesResponse importUsersFromCSV(MultipartFile file, String requestPassword)
          throws LicenseException, SQLException, IOException, UserManagementException, DatabaseConnectionException, NamingException {
    // The target workspace always comes from the caller's context, never from the uploaded file,
    // and the file, the password and the flag are passed through unchanged.
    Context ctx = contextManagerService.getContext();
    int workspaceId = ctx.getWorkspaceId();
    return workspaceService.importUsersFromCsv(file, requestPassword, workspaceId, false);
  }

  /**
   * Edit a user and his role permissions in workspace.
   * Name and password of a system admin or of a user in several workspaces cannot be changed here.
   * You cannot remove from yourself the admin permission.
   * @param request	{@link EditUserAndPermissionsRequest}
   * @throws DatabaseConnectionException
   * @throws SQLException
   * @throws NamingException 
   * @throws UserManagementException 
   * @throws LicenseException 
   */
  @Transactional(rollbackFor = Exception.class) //if one of the steps fails, everything will be reverted
  public void editUser(EditUserAndPermissionsRequest request)
          throws DatabaseConnectionException, SQLException, NamingException, UserManagementException, LicenseException {

    Context ctx = contextManagerService.getContext();
    // Case-sensitive check: the caller may edit their own permissions as long as the user-admin
    // flag stays set, so an admin cannot lock themselves out of this page.
    if(request.getUserName().equals(ctx.getUsername()) && !request.isUserAdmin()) {
    	throw new UserManagementException("You cannot remove admin permissions from yourself.");
    } else {
      // Only the presence of a membership id matters; the value is discarded, and a user outside
      // this workspace fails here before anything is changed.
      workspaceUsersRepository.findWorkspaceUserId(ctx.getWorkspaceId(), request.getUserName()).orElseThrow(() -> new UserManagementException("User not found in this workspace."));
      boolean isCurrentlySystemAdmin = systemRolesRepository.getRolesForUser(request.getUserName())
              .contains(Roles.SystemRoles.SYSTEM_ADMIN);
      // Example: a user in workspaces 3 and 7 has two membership ids, so a count of 2 (greater
      // than 1) sends the request to rejectAccountChanges; only permission changes go through, and
      // only if the names match the stored ones and the password is empty.
      if (isCurrentlySystemAdmin || belongsToOtherWorkspaces(request.getUserName())) {
        rejectAccountChanges(request);
      } else {
        // The account belongs only to this workspace and is not a system admin, so the names and
        // password are written through the system-admin service.
        systemAdminUserService.editUser(request.getUserName(),
            request.getFirstName(), request.getLastName(), request.getPassword(),
            false);
      }

      // Runs in both branches that do not throw, and because the transaction rolls back on any
      // Exception, a failure here also undoes the account edit made above.
      workspaceService.editUserPermissions(ctx.getWorkspaceId(), request.getUserName(), request.isLicensed(),
          request.isUserAdmin(), request.isReadabilitySettingsAdmin(), request.isAcronymSettingsAdmin(),
          request.isDiscoverySettingsAdmin(), request.isExcelOutputsAdmin(), request.isDictionariesAdmin(),
          request.isProposalStagesAdmin(), request.isDocStyleTemplatesAdmin(),
		  request.isEditCurrenciesAdmin(), request.isArchiveStatusesAdmin(),
		  request.isEditCustomFieldsAdmin(), request.isShreddingTemplatesAdmin(),
		  request.isCustomCategoriesAdmin(), request.isStyleGuidesAdmin(),
		  request.isWatchwordListsAdmin(), request.isHyphenationListsAdmin(),
          request.isProposalOutlinesAdmin());
    }
  }

  /**
   * editUser has already confirmed membership of the current workspace, so more than one
   * membership id means the user also belongs somewhere else.
   */
  private boolean belongsToOtherWorkspaces(String userName) {
    return workspaceUsersRepository.getWorkspaceUserIdsForUser(userName).size() > 1;
  }

  /**
   * Passes silently when the request restates the stored names and leaves the password null or
   * empty; that is how a permissions-only edit of a shared or system-admin account is recognised.
   */
  private void rejectAccountChanges(EditUserAndPermissionsRequest request) throws SQLException, UserManagementException {
    if (StringUtils.isNotEmpty(request.getPassword()) || isNameChanged(request)) {
      throw new UserManagementException(ACCOUNT_MANAGED_BY_SYSTEM_ADMIN);
    }
  }

  private boolean isNameChanged(EditUserAndPermissionsRequest request) throws SQLException {
    // get(0) relies on the lookup returning the user's record; editUser calls this only after the
    // user was found in the workspace.
    UsersRecord user = userRepository.getUsersFromUsernames(Collections.singletonList(request.getUserName())).get(0);
    // Objects.equals treats two nulls as equal, so a null name in both the record and the request
    // counts as unchanged, but a null in only one of them counts as a change.
    return !Objects.equals(user.getFirstName(), request.getFirstName())
            || !Objects.equals(user.getLastName(), request.getLastName());
  }

  /**
   * Get users of current workspace.
   * @return license counts and workspace info of the current workspace
   * @throws SQLException
   * @throws LicenseException
   */
  public UsersResponse getUsers() throws SQLException, LicenseException {
    Context ctx = contextManagerService.getContext();
    int workspaceId = ctx.getWorkspaceId();
    // The cast assumes the workspace holds a CloudLicense; any other license type throws
    // ClassCastException. The response pairs the total license count with the count still
    // available, and its map argument is always empty here.
    CloudLicense license = (CloudLicense) licenseService.getLicense(workspaceId);
    return new UsersResponse(license.getLicenseCount(), licenseService.availableLicenses(workspaceId),
        workspaceRepository.getWorkspaceInfo(workspaceId), Collections.emptyMap());
  }

}
