/*
 * Serves the user-admin HTTP endpoints under /userAdmin. Each endpoint reads the current workspace
 * id from the ContextManagerService context rather than from the client, then hands the work to a
 * service. Endpoints that change users answer with a freshly loaded copy of the whole workspace,
 * not just the changed user. Removal and editing go through UserLeavingService and pass the actual
 * user-admin UserService call in as a callback. A CSV import returns a result object, and a
 * companion endpoint turns a result string back into a CSV download.
 */
package com.calvitra.useradmin.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.dto.WorkspacesResponse;
import com.calvitra.common.exception.LicenseException;
import com.calvitra.common.service.CsvService;
import com.calvitra.exception.CSVReportException;
import com.calvitra.exception.DatabaseConnectionException;
import com.calvitra.license.service.LicenseService;
import com.calvitra.systemadmin.dto.AddUsersToWorkspaceRequest;
import com.calvitra.systemadmin.dto.CreateUserRequest;
import com.calvitra.systemadmin.dto.LicenseSummaryResponse;
import com.calvitra.systemadmin.dto.RemoveUserFromWorkspaceRequest;
import com.calvitra.systemadmin.dto.UsersResponse;
import com.calvitra.systemadmin.service.UserLeavingService;
import com.calvitra.systemadmin.service.WorkspaceService;
import com.calvitra.useradmin.dto.EditUserAndPermissionsRequest;
import com.calvitra.useradmin.dto.ImportUsersWithRolesResponse;
import com.calvitra.useradmin.dto.LicenseInfoWithWorkspaceResponse;
import com.calvitra.useradmin.service.UserService;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.SystemUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller class that exposes endpoints related to user admins
 */
@Controller
@RequestMapping(value = "/userAdmin")
public class UserAdminController {
    /**
     * User-admin implementation of UserService. It performs the create, remove, edit and import
     * operations, and it serves the user list in cloud mode.
     */
    @Qualifier("UserAdminUserService")
    private final UserService userAdminUserService;
    /**
     * Per-request context holder; every endpoint takes the current workspace id from here, so the
     * client never chooses which workspace is read or changed.
     */
    private final ContextManagerService contextManagerService;
    private final CsvService csvService;
    private final LicenseService licenseService;
    /**
     * System-admin UserService, written fully qualified because its simple name clashes with the
     * imported user-admin UserService. Only getUsersInfo uses it, and only when not in cloud mode.
     */
    @Qualifier("SystemAdminUserService")
    private final com.calvitra.systemadmin.service.UserService systemAdminUserService;
    private final WorkspaceService workspaceService;
    @Lazy
    @Autowired
    private UserLeavingService userLeavingService;

    /**
     * Spring supplies every collaborator except userLeavingService through this constructor; the
     * two UserService parameters are told apart by their distinct types.
     */
    @Autowired
    public UserAdminController(UserService userAdminUserService,
                               ContextManagerService contextManagerService,
                               CsvService csvService, LicenseService licenseService,
                               com.calvitra.systemadmin.service.UserService systemAdminUserService,
                               WorkspaceService workspaceService) {
        this.userAdminUserService = userAdminUserService;
        this.contextManagerService = contextManagerService;
        this.csvService = csvService;
        this.licenseService = licenseService;
        this.systemAdminUserService = systemAdminUserService;
        this.workspaceService = workspaceService;
    }

    /**
     * Returns the current workspace with its users
     *
     * @return information about the workspace, the users, and corresponding permissions and collections
     */
    @GetMapping("/getWorkspace")
    public ResponseEntity<WorkspacesResponse> getWorkspace() throws SQLException, UserManagementException, LicenseException {
        // The workspace id comes from the request context, so this endpoint always describes the
        // caller's own workspace.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(workspaceService.getWorkspace(workspaceId));
    }

    /**
     * Endpoint for removing a specific user from the current workspace
     * @return WorkspacesResponse with the complete workspace minus the user that was deleted
     * @throws SQLException when a database connectivity problem occurs
     * @throws DatabaseConnectionException when an error occurred when getting the connection to the db
     */
    @DeleteMapping(value = "/workspace/user")
    public ResponseEntity<WorkspacesResponse> removeUserFromWorkspace(@RequestBody RemoveUserFromWorkspaceRequest payload)
            throws SQLException, UserManagementException, DatabaseConnectionException, NamingException, LicenseException {
        // Read once here so that leaveWorkspace receives the same workspace the caller is acting
        // in.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        // The removal is passed as a lambda instead of being called directly, so
        // UserLeavingService decides when it runs relative to its own handling of the requested
        // collection transfers.
        userLeavingService.leaveWorkspace(payload.getUserName(), workspaceId, payload.getCollectionTransfers(),
                () -> userAdminUserService.removeUserFromWorkspace(payload.getUserName()));

        // The context is read a second time here instead of reusing workspaceId; both reads come
        // from the same request context. The response is rebuilt after the change, so the removed
        // user is absent from it.
        return ResponseEntity.ok(workspaceService.getWorkspace(
                contextManagerService.getContext().getWorkspaceId()));
    }

    /**
     * Endpoint for creating a user
     * @param createUserRequest - the information related to the user that needs to be created
     * @return WorkspacesResponse with the complete workspace and the new user
     * @throws SQLException when a database connectivity problem occurs
     * @throws DatabaseConnectionException when an error occurred when getting the connection to the db
     */
    @PostMapping(value = "/workspace/user")
    public ResponseEntity<WorkspacesResponse> createUserAndAddToWorkspace(@Valid @RequestBody CreateUserRequest createUserRequest)
            throws SQLException, UserManagementException, DatabaseConnectionException, NamingException, LicenseException {
        // @Valid makes Spring reject a request that breaks CreateUserRequest's constraints before
        // this line runs. No workspace id is passed; the response below is loaded for the
        // context's workspace.
        userAdminUserService.createUserAndAddToWorkspace(createUserRequest);

        return ResponseEntity.ok(workspaceService.getWorkspace(contextManagerService.getContext().getWorkspaceId()));
    }

    /**
     * Import a list of users from a CSV file into the current workspace
     *
     * @return - the result of the import
     */
    @PostMapping("/importUsers")
    public ResponseEntity<ImportUsersWithRolesResponse> importUsersFromCsv(@RequestParam("usersFile") MultipartFile file,
                                                                           @RequestParam("password") String password)
            throws SQLException, IOException, DatabaseConnectionException, NamingException, UserManagementException, LicenseException {
        // The uploaded file and the password form field are both handed on unchanged; the per-row
        // outcome comes back in the response instead of as an exception.
        ImportUsersWithRolesResponse response = userAdminUserService.importUsersFromCSV(file, password);
        return ResponseEntity.ok().body(response);
    }

    /**
     * Endpoint for exporting the result from the import into a CSV format
     * @param usersString - result template from the importing process
     * @param request - servlet to handle http request
     * @param response - servlet to handle response to the http request
     */
    @GetMapping("exportUsersResult")
    public ResponseEntity<String> exportResultFromImportUsers(@RequestParam("usersString") String usersString,
                                                              HttpServletRequest request, HttpServletResponse response)
            throws IOException, CSVReportException {
        // The caller-supplied result string goes through CSVUtils.reformatFormulaSafe before being
        // written as a CSV named BulkUserResults. csvService writes the file straight to the
        // servlet response, which is why the ResponseEntity returned below carries no body.
        csvService.downloadCsv(CSVUtils.reformatFormulaSafe(usersString), "BulkUserResults", request, response);
        return ResponseEntity.ok().build();
    }

    /**
     * Endpoint for editing a user in the system
     * @return WorkspacesResponse the complete workspace with the updated user
     * @throws DatabaseConnectionException when an error occurred when getting the connection to the db
     * @throws SQLException when a database connectivity problem occurs
     */
    @PutMapping(value = "/workspace/user")
    public ResponseEntity<WorkspacesResponse> editUser(@RequestBody EditUserAndPermissionsRequest editUserAndPermissionsRequest)
            throws UserManagementException, DatabaseConnectionException, SQLException, NamingException, LicenseException {
        // The workspace id comes from the request context, not from the request body.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        // The licensed flag and the collection transfers are passed separately from the request
        // itself so that UserLeavingService can act on them. The permission update is deferred
        // inside the lambda and runs only when that service invokes it.
        userLeavingService.changePermissions(editUserAndPermissionsRequest.getUserName(), workspaceId, editUserAndPermissionsRequest.isLicensed(),
                editUserAndPermissionsRequest.getCollectionTransfers(),
                () -> userAdminUserService.editUser(editUserAndPermissionsRequest));

        return ResponseEntity.ok(workspaceService.getWorkspace(contextManagerService.getContext().getWorkspaceId()));
    }

    /**
     * Endpoint for adding multiple users to the current workspace
     * @param request - the users that need to be added
     * @return workspace with existing users and permissions
     * @throws DatabaseConnectionException when an error occurred when getting the connection to the db
     * @throws SQLException when a database connectivity problem occurs
     */
    @PutMapping(value = "/workspace/users")
    public ResponseEntity<WorkspacesResponse> addUsersToWorkspace(@RequestBody AddUsersToWorkspaceRequest request)
            throws DatabaseConnectionException, SQLException, NamingException, UserManagementException, LicenseException {
        // Every user in the request is added to the caller's workspace in one service call; the
        // response below is reloaded afterwards so it includes them.
        workspaceService.addUsersToWorkspace(contextManagerService.getContext().getWorkspaceId(), request.getUsers());

        return ResponseEntity.ok(workspaceService.getWorkspace(contextManagerService.getContext().getWorkspaceId()));
    }

    /**
     * Endpoint for getting users, from the user admin service in cloud mode and from the system admin service otherwise
     *
     * @return - the users
     * @throws SQLException when a database connectivity problem occurs
     */
    @GetMapping("/users")
    public ResponseEntity<UsersResponse> getUsersInfo() throws SQLException, LicenseException {
        // SystemUtils.isCloudMode() is checked on every call, so the source of the user list
        // follows the current mode rather than the mode at startup.
        return SystemUtils.isCloudMode() ? ResponseEntity.ok(userAdminUserService.getUsers()) : ResponseEntity.ok(systemAdminUserService.getUsers());
    }

    /**
     * Endpoint for getting the current workspace's license information
     *
     * @return - information about the workspace license
     * @throws DatabaseConnectionException when there's an error in getting the connection to the db
     * @throws SQLException when a database connectivity problem occurs
     */
    @GetMapping("/license")
    public ResponseEntity<LicenseInfoWithWorkspaceResponse> getLicenseInfoWithWorkspace() throws UserManagementException, DatabaseConnectionException, SQLException, NamingException, LicenseException {
        // License details are always scoped to the caller's current workspace.
        return ResponseEntity.ok(licenseService
                .getLicenseInfoWithWorkspace(contextManagerService.getContext().getWorkspaceId()));
    }

    /**
     * Endpoint for getting the current workspace's license summary information
     *
     * @return - information about the workspace license summary
     * @throws SQLException when a database connectivity problem occurs
     */
    @GetMapping("/licenseSummary")
    public ResponseEntity<LicenseSummaryResponse> getLicenseSummary() throws SQLException, UserManagementException, LicenseException {
        // Same scoping as the license endpoint, but returns the summary view.
        return ResponseEntity.ok(licenseService
                .getLicenseSummary(contextManagerService.getContext().getWorkspaceId()));
    }
}
