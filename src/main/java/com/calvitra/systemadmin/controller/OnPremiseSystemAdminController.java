/*
 * Spring MVC endpoints under /systemAdmin for an on-premise install: workspaces, users, licenses,
 * banner properties, password expiry, sessions and log download, each handler delegating to a
 * service or repository. Most handlers that change a workspace or user then return the full list
 * from getWorkspaces or getUsers, so the client gets fresh state in the same round trip. Removing
 * a user, deleting one or changing their permissions goes through userLeavingService, which
 * receives the collection transfers and a callback that does the actual change. Every uploaded
 * file is virus-scanned before it is read. Logs come from two endpoints: a POST that returns a
 * string from downloadLogs, and a GET that streams a zip for a named folder and then cleans that
 * temp folder.
 */
package com.calvitra.systemadmin.controller;

import com.calvitra.collection.dto.CollectionTransfer;
import com.calvitra.common.condition.OnPremiseModeCondition;
import com.calvitra.common.dto.WorkspacesResponse;
import com.calvitra.common.exception.LicenseException;
import com.calvitra.common.service.CsvService;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.dto.BannerProperties;
import com.calvitra.exception.CSVReportException;
import com.calvitra.exception.DatabaseConnectionException;
import com.calvitra.license.controller.dto.LicenseUploadResponse;
import com.calvitra.license.repository.OnPremiseLicenseRepository;
import com.calvitra.license.service.LicenseService;
import com.calvitra.license.service.LicenseUploadService;
import com.calvitra.repository.WorkspacePropertiesRepository;
import com.calvitra.security.VirusScanService;
import com.calvitra.service.FileService;
import com.calvitra.service.WorkspacePropertiesService;
import com.calvitra.session.SessionManager;
import com.calvitra.systemadmin.dto.AddUsersToWorkspaceRequest;
import com.calvitra.systemadmin.dto.CreateUserRequest;
import com.calvitra.systemadmin.dto.DeleteUserRequest;
import com.calvitra.systemadmin.dto.EditUserPermissionsRequest;
import com.calvitra.systemadmin.dto.EditUserRequest;
import com.calvitra.systemadmin.dto.ImportUsersResponse;
import com.calvitra.systemadmin.dto.LicenseInfoResponse;
import com.calvitra.systemadmin.dto.LicenseSummaryResponse;
import com.calvitra.systemadmin.dto.RemoveUserFromWorkspaceRequest;
import com.calvitra.systemadmin.dto.RenameWorkspaceRequest;
import com.calvitra.systemadmin.dto.UsersResponse;
import com.calvitra.systemadmin.service.OnPremiseWorkspaceService;
import com.calvitra.systemadmin.service.UserLeavingService;
import com.calvitra.systemadmin.service.UserService;
import com.calvitra.usermanagement.User;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.FileUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/systemAdmin")
@Slf4j
@Conditional(OnPremiseModeCondition.class)
public class OnPremiseSystemAdminController {

    private final OnPremiseWorkspaceService onPremWorkspaceService;
    private final WorkspacePropertiesService workspacePropertiesService;
    /**
     * The qualifier on the constructor parameter picks the "SystemAdminUserService" bean when more
     * than one UserService exists.
     */
    private final UserService systemAdminUserService;
    private final LicenseService licenseService;
    private final LicenseUploadService licenseUploadService;
    private final CsvService csvService;
    private final SessionManager sessionManager;
    /**
     * Banner properties are read and written through this repository directly, not through
     * workspacePropertiesService.
     */
    private final WorkspacePropertiesRepository workspacePropertiesRepository;

    private final FileService fileService;

    /**
     * Used only by setupLicense, to refuse setup once any license is stored.
     */
    private final OnPremiseLicenseRepository onPremiseLicenseRepository;

    /**
     * Each multipart upload handler calls scan first, so a scan that throws stops the request
     * before the file reaches any other service.
     */
    private final VirusScanService virusScanService;

    @Lazy
    @Autowired
    private UserLeavingService userLeavingService;

    @Autowired
    public OnPremiseSystemAdminController(OnPremiseWorkspaceService onPremWorkspaceService,
                                          WorkspacePropertiesService workspacePropertiesService,
                                          @Qualifier("SystemAdminUserService") UserService systemAdminUserService,
                                          WorkspacePropertiesRepository workspacePropertiesRepository,
                                          LicenseService licenseService, LicenseUploadService licenseUploadService,
                                          CsvService csvService, @Qualifier("VTSessionManager") SessionManager sessionManager,
                                          FileService fileService,
                                          OnPremiseLicenseRepository onPremiseLicenseRepository, VirusScanService virusScanService) {
        this.onPremWorkspaceService = onPremWorkspaceService;
        this.workspacePropertiesService = workspacePropertiesService;
        this.systemAdminUserService = systemAdminUserService;
        this.workspacePropertiesRepository = workspacePropertiesRepository;
        this.licenseService = licenseService;
        this.licenseUploadService = licenseUploadService;
        this.csvService = csvService;
        this.sessionManager = sessionManager;
        this.fileService = fileService;
        this.onPremiseLicenseRepository = onPremiseLicenseRepository;
        this.virusScanService = virusScanService;
    }

    @GetMapping("/workspaces")
    public ResponseEntity<WorkspacesResponse> getWorkspacesInfo() throws SQLException, LicenseException {
        return ResponseEntity.ok(onPremWorkspaceService.getWorkspaces());
    }

    /**
     * The user name comes from the request body, not the path, so this DELETE needs a JSON body.
     * The controller never removes the user itself: leaveWorkspace gets the transfers and a
     * callback wrapping removeUserFromWorkspace, and it decides when that callback runs relative
     * to the transfers. If any step throws, the exception propagates and no workspace list is
     * built.
     */
    @DeleteMapping("/workspace/{workspaceId}/user")
    public ResponseEntity<WorkspacesResponse> removeUserFromWorkspace(@PathVariable("workspaceId") int workspaceId,
                                                                      @RequestBody RemoveUserFromWorkspaceRequest payload)
            throws SQLException, UserManagementException, LicenseException, DatabaseConnectionException, NamingException {

        userLeavingService.leaveWorkspace(payload.getUserName(), workspaceId,
                payload.getCollectionTransfers(),
                () -> this.onPremWorkspaceService.removeUserFromWorkspace(
                        payload.getUserName(),
                        workspaceId));

        return ResponseEntity.ok(onPremWorkspaceService.getWorkspaces());
    }

    /**
     * Any exception from addUsersToWorkspace propagates, so the refreshed list is only returned
     * once the add has fully succeeded.
     */
    @PutMapping("/workspace/{workspaceId}/users")
    public ResponseEntity<WorkspacesResponse> addUsersToWorkspace(@PathVariable("workspaceId") int workspaceId,
                                                                  @RequestBody AddUsersToWorkspaceRequest addUsersRequest)
            throws DatabaseConnectionException, SQLException, NamingException, UserManagementException, LicenseException {
        onPremWorkspaceService.addUsersToWorkspace(workspaceId, addUsersRequest.getUsers());
        return ResponseEntity.ok(onPremWorkspaceService.getWorkspaces());
    }

    /**
     * A ValidateException thrown by renameWorkspace, for example on a rejected name, propagates
     * out of the handler unchanged.
     */
    @PutMapping("/workspace/{workspaceId}")
    public ResponseEntity<WorkspacesResponse> renameWorkspace(@PathVariable("workspaceId") int workspaceId,
                                                              @RequestBody RenameWorkspaceRequest request)
            throws SQLException, LicenseException, ValidateException {
        onPremWorkspaceService.renameWorkspace(workspaceId, request.getWorkspaceName());
        return ResponseEntity.ok(onPremWorkspaceService.getWorkspaces());
    }

    @DeleteMapping("/workspace/{workspaceId}")
    public ResponseEntity<WorkspacesResponse> deleteWorkspace(@PathVariable("workspaceId") int workspaceId)
            throws SQLException, LicenseException {
        onPremWorkspaceService.deleteWorkspace(workspaceId);
        return ResponseEntity.ok(onPremWorkspaceService.getWorkspaces());
    }

    /**
     * The name comes from a query parameter, not a body. The new workspace is cloned from the
     * current template rather than built empty.
     */
    @PostMapping("/workspace")
    public ResponseEntity<WorkspacesResponse> createWorkspace(@RequestParam String workspaceName)
            throws SQLException, LicenseException, ValidateException {
        onPremWorkspaceService.cloneWorkspaceFromCurrentTemplate(workspaceName);
        return ResponseEntity.ok(onPremWorkspaceService.getWorkspaces());
    }

    /**
     * The anonymize flag is set through workspacePropertiesService with no workspace id, unlike
     * the other workspace routes. The response is still the workspace list, although the declared
     * type is Object.
     */
    @PatchMapping("/anonymize")
    public ResponseEntity<Object> anonymizeUsers(@RequestParam boolean anonymize) throws SQLException, LicenseException {
        workspacePropertiesService.setAnonymizeUsersProperty(anonymize);
        return ResponseEntity.ok(onPremWorkspaceService.getWorkspaces());
    }

    /**
     * reservedLicenses is taken as given. Any check on negative values or the total license count
     * is left to setReservedLicenses.
     */
    @PatchMapping("/workspace/{workspaceId}/reservedLicenses")
    public ResponseEntity<WorkspacesResponse> setReservedLicenses(@PathVariable("workspaceId") int workspaceId,
                                                                  @RequestParam int reservedLicenses)
            throws SQLException, LicenseException {
        onPremWorkspaceService.setReservedLicenses(workspaceId, reservedLicenses);
        return ResponseEntity.ok(onPremWorkspaceService.getWorkspaces());
    }


    /**
     * isActive is passed to changePermissions separately, so the leaving logic can act on a
     * deactivation before the callback runs. The callback forwards isActive and then seventeen
     * boolean admin flags by position. Since all are booleans, the compiler cannot catch a swapped
     * pair, so this order must follow the editUserPermissions parameter list exactly whenever a
     * flag is added or moved.
     */
    @PutMapping("/workspace/{workspaceId}/permissions")
    public ResponseEntity<WorkspacesResponse> editUserPermissions(@PathVariable("workspaceId") int workspaceId,
                                                                  @RequestBody EditUserPermissionsRequest request)
            throws UserManagementException, DatabaseConnectionException, SQLException, NamingException, LicenseException {

        userLeavingService.changePermissions(request.getUserName(), workspaceId,
                request.isActive(),
                request.getCollectionTransfers(),
                () -> onPremWorkspaceService.editUserPermissions(workspaceId, request.getUserName(), request.isActive(),
                        request.isUserAdmin(), request.isReadabilitySettingsAdmin(), request.isAcronymSettingsAdmin(),
                        request.isDiscoverySettingsAdmin(), request.isExcelOutputsAdmin(), request.isDictionariesAdmin(),
                        request.isProposalStagesAdmin(), request.isDocStyleTemplatesAdmin(), request.isEditCurrenciesAdmin(),
                        request.isArchiveStatusesAdmin(), request.isEditCustomFieldsAdmin(), request.isShreddingTemplatesAdmin(),
                        request.isCustomCategoriesAdmin(), request.isStyleGuidesAdmin(), request.isWatchwordListsAdmin(),
                        request.isHyphenationListsAdmin(), request.isProposalOutlinesAdmin()));
        return ResponseEntity.ok(onPremWorkspaceService.getWorkspaces());
    }


    @GetMapping("/workspace/{workspaceId}/bannerProperties")
    public ResponseEntity<BannerProperties> getWorkspaceBannerProperties(@PathVariable("workspaceId") int workspaceId) {
        return ResponseEntity.ok(workspacePropertiesRepository.getBannerProperties(workspaceId));
    }

    /**
     * After writing, the handler reads the properties back from the repository, so the response
     * shows what was stored rather than echoing the request.
     */
    @PostMapping("/workspace/{workspaceId}/bannerProperties")
    public ResponseEntity<BannerProperties> setWorkspaceBannerProperties(@PathVariable("workspaceId") int workspaceId,
                                                                         @RequestBody
                                                                         BannerProperties bannerProperties) {
        workspacePropertiesRepository.setBannerProperties(workspaceId, bannerProperties);
        return ResponseEntity.ok(workspacePropertiesRepository.getBannerProperties(workspaceId));
    }

    @GetMapping("/users")
    public ResponseEntity<UsersResponse> getUsersInfo() throws SQLException, LicenseException {
        return ResponseEntity.ok(systemAdminUserService.getUsers());
    }

    @PostMapping("/user")
    public ResponseEntity<UsersResponse> createUser(@Valid @RequestBody CreateUserRequest createUserRequest)
            throws SQLException, UserManagementException, LicenseException {
        User user = createUserRequest.toUser();
        systemAdminUserService.createUser(user, false, createUserRequest.isSystemAdmin());
        return ResponseEntity.ok().body(systemAdminUserService.getUsers());
    }

    @PatchMapping("/user")
    public ResponseEntity<UsersResponse> editUser(@Valid @RequestBody EditUserRequest request) throws SQLException,
            LicenseException, UserManagementException {
        // All five values go straight to editUser. How a missing password or name is treated is up
        // to the service.
        systemAdminUserService.editUser(request.getUserName(), request.getFirstName(), request.getLastName(),
                request.getPassword(), request.isSystemAdmin());
        return ResponseEntity.ok(systemAdminUserService.getUsers());
    }

    @DeleteMapping("/user")
    public ResponseEntity<UsersResponse> deleteUser(@RequestParam("username") String username,
                                                    @RequestBody(required = false) DeleteUserRequest body)
            throws SQLException, UserManagementException, LicenseException, DatabaseConnectionException,
            NamingException {
        // The body is optional. For example, DELETE /systemAdmin/user?username=x with no body
        // yields List.of(), so leaveSystem never receives a null list for this case. The callback
        // performs the deletion.
        List<CollectionTransfer> transfers = (body == null) ? List.of() : body.getCollectionTransfers();
        userLeavingService.leaveSystem(username, transfers, () -> systemAdminUserService.deleteUser(username));
        return ResponseEntity.ok(systemAdminUserService.getUsers());
    }

    @PostMapping("/importUsers")
    public ResponseEntity<ImportUsersResponse> importUsersFromCsv(@RequestPart("usersFile") MultipartFile file,
                                                                  @RequestParam("password") String password
    ) throws SQLException, IOException, LicenseException {
        // The scan runs before importUsersFromCsv, so a file the scan rejects is never parsed. The
        // password request parameter is passed along with the file unchanged.
        virusScanService.scan(file);
        ImportUsersResponse response = systemAdminUserService.importUsersFromCsv(file, password);
        return ResponseEntity.ok().body(response);
    }

    /**
     * With no leading slash, Spring still maps this route as /systemAdmin/exportUsersResult. The
     * CSV text comes in a query parameter, passes through CSVUtils.reformatFormulaSafe, and is
     * written to the servlet response by downloadCsv under the name BulkUserResults. The
     * ResponseEntity returned afterwards carries no body of its own.
     */
    @GetMapping("exportUsersResult")
    public ResponseEntity<String> exportResultFromImportUsers(@RequestParam("usersString") String usersString,
                                                              HttpServletRequest request,
                                                              HttpServletResponse response
    ) throws IOException, CSVReportException {
        csvService.downloadCsv(CSVUtils.reformatFormulaSafe(usersString), "BulkUserResults", request, response);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/license")
    public ResponseEntity<LicenseInfoResponse> getLicenseInfo() throws UserManagementException,
            DatabaseConnectionException, SQLException, NamingException, LicenseException {
        return ResponseEntity.ok().body(licenseService.getLicenseInfo());
    }

    @GetMapping("/licenseSummary")
    public ResponseEntity<LicenseSummaryResponse> getLicenseSummary() throws SQLException,
            UserManagementException, LicenseException {
        return ResponseEntity.ok(licenseService.getLicenseSummary());
    }

    /**
     * Scans the file, then returns whatever uploadLicense reports. Being declared throws
     * Exception, any failure propagates to Spring's error handling.
     */
    @PostMapping("/license/upload")
    public ResponseEntity<LicenseUploadResponse> uploadLicense(@RequestPart("importedFile") MultipartFile uploadedLicense
    ) throws Exception {
        virusScanService.scan(uploadedLicense);
        return ResponseEntity.ok().body(licenseUploadService.uploadLicense(uploadedLicense));
    }

    /**
     * A POST that takes the workspace id and expiry period as int query parameters, not a body.
     * Range checks, if any, belong to setPasswordExpiryPeriod.
     */
    @PostMapping("/updatePasswordExpiry")
    public ResponseEntity<Void> updatePasswordExpiry(@RequestParam("workspaceId") int workspaceId,
                                                     @RequestParam("passwordExpiry") int passwordExpiry) throws Exception {
        workspacePropertiesService.setPasswordExpiryPeriod(workspaceId, passwordExpiry);
        return ResponseEntity.ok().build();
    }

    /**
     * The headers condition maps this route only for multipart content types. The steps run in a
     * fixed order: scan, refuse with LicenseException if getAllLicenses is non-empty
     * (CollectionUtils.isEmpty also treats null as empty), store the license, then create the user
     * with the system-admin flag forced to true. This route can therefore only set up the first
     * license.
     */
    @PostMapping(value = "/setupLicense", headers = ("content-type=multipart/*"))
    public ResponseEntity<LicenseUploadResponse> uploadLicenseAndSystemAdminUser(
            @RequestPart(value = "licenseFileField") MultipartFile uploadedLicense,
            @Valid @RequestPart(value = "user") CreateUserRequest user
    ) throws Exception {
        virusScanService.scan(uploadedLicense);
        if (!CollectionUtils.isEmpty(onPremiseLicenseRepository.getAllLicenses())) {
            throw new LicenseException("Product is already licensed");
        }
        licenseUploadService.uploadLicense(uploadedLicense);
        systemAdminUserService.createUser(user.toUser(), false, true);
        return ResponseEntity.ok().build();
    }

    @PostMapping("/logout")
    public ResponseEntity<String> userLogout(@RequestParam("username") String username) {
        sessionManager.expireUserSessions(username);
        SessionManager.addInvalidSessionMessage(username, 902);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/exportUserList")
    public ResponseEntity<String> exportUserList(HttpServletRequest request, HttpServletResponse response)
            throws SQLException, CSVReportException, IOException {
        // The service writes the CSV straight to the servlet response, so the ResponseEntity that
        // follows has no body.
        systemAdminUserService.exportUserList(request, response);
        return ResponseEntity.ok().build();
    }

    @PostMapping("/downloadLogs")
    public ResponseEntity<String> downloadLogs() throws IOException {
        // Returns the string from onPremWorkspaceService.downloadLogs as the body.
        return ResponseEntity.ok(onPremWorkspaceService.downloadLogs());
    }

    /**
     * The folder name is checked before any file is touched, and a bad name gets a 400 with no
     * stream or cleanup. After streaming, FileUtils.cleanTempDir runs on both the IOException
     * path, which returns a 500 with the exception message, and the success path.
     */
    @GetMapping(value = "/downloadLogs", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> downloadLogs(@RequestParam String uniqueFolderName, HttpServletRequest request, HttpServletResponse response) {
        if (!isSingleFolderName(uniqueFolderName)) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Invalid folder name");
        }
        try {
            fileService.streamZipFile(uniqueFolderName, request, response);
        } catch (IOException e) {
            FileUtils.cleanTempDir(uniqueFolderName);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
        FileUtils.cleanTempDir(uniqueFolderName);
        return ResponseEntity.status(HttpStatus.OK).body("Successfully downloaded logs");
    }

    /**
     * Accepts only a single relative path element that Paths.get reads back unchanged. For
     * example, "logs123" passes; "a/b" has two names and "/tmp" is absolute, so both fail. "a/"
     * parses to the name "a", which does not equal the input, so it fails too. "." and ".." are
     * rejected up front because each parses as one name. An unparseable string throws
     * InvalidPathException and returns false.
     */
    private static boolean isSingleFolderName(String name) {
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        try {
            Path path = Paths.get(name);
            return !path.isAbsolute() && path.getNameCount() == 1 && path.getFileName() != null
                    && name.equals(path.getFileName().toString());
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
