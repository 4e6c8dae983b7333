/*
 * Membership and permissions of users in one workspace, shared by the system-admin and user-admin
 * screens: the workspace with its members and seats, adding and removing members, setting a
 * member's roles (a licence is granted only while a seat is free) and importing members from CSV.
 */
package com.calvitra.systemadmin.service;

import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;
import static com.calvitra.documentstore.db.tables.Users.USERS;

import com.calvitra.common.dto.WorkspaceUser;
import com.calvitra.common.dto.WorkspacesResponse;
import com.calvitra.common.exception.LicenseException;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.enums.Roles;
import com.calvitra.exception.DatabaseConnectionException;
import com.calvitra.license.service.LicenseService;
import com.calvitra.repository.UserRolesRepository;
import com.calvitra.session.SessionManager;
import com.calvitra.systemadmin.repository.WorkspaceRepository;
import com.calvitra.useradmin.dto.ImportUsersWithRolesResponse;
import com.calvitra.usermanagement.User;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.usermanagement.Workspace;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.naming.NamingException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Manages the members of one workspace: reading the workspace with its members and seats, adding
 * and removing members, replacing a member's roles and importing members with roles from CSV.
 * Membership rows in WORKSPACE_USERS are identified by a workspace-user id, and roles hang off
 * that id, so role changes always resolve it first. editUserPermissions checks for a free seat
 * only when a member gains the licence. Whenever membership or roles change, the member's sessions
 * are ended so the new rights apply on next sign-in. importUsersFromCsv runs createUser,
 * addUsersToWorkspace and editUserPermissions per row through importRow.
 */
@Slf4j
@Service("SystemAdminWorkspaceService")
public class WorkspaceService {

    /** Columns of a workspace import file, in this order; role columns hold true/false (or yes/1). */
    static final String[] IMPORT_HEADER = {"username", "firstName", "lastName", "licensed", "userAdmin",
            "readabilitySettingsAdmin", "acronymSettingsAdmin", "discoverySettingsAdmin", "excelOutputsAdmin",
            "dictionariesAdmin", "proposalStagesAdmin", "docStyleTemplatesAdmin", "editCurrenciesAdmin",
            "archiveStatusesAdmin", "editCustomFieldsAdmin", "shreddingTemplatesAdmin", "customCategoriesAdmin",
            "styleGuidesAdmin", "watchwordListsAdmin", "hyphenationListsAdmin", "proposalOutlinesAdmin"};

    private final DSLContext dslContext;
    private final WorkspaceRepository workspaceRepository;
    private final WorkspaceUsersRepository workspaceUsersRepository;
    private final UserRolesRepository userRolesRepository;
    private final UserRepository userRepository;
    private final com.calvitra.common.service.UserService commonUserService;
    private final LicenseService licenseService;
    private final SessionManager sessionManager;

    public WorkspaceService(DSLContext dslContext,
                            @Qualifier("SystemAdminWorkspaceRepository") WorkspaceRepository workspaceRepository,
                            WorkspaceUsersRepository workspaceUsersRepository,
                            UserRolesRepository userRolesRepository,
                            @Qualifier("CommonUserRepository") UserRepository userRepository,
                            @Qualifier("CommonUserService") com.calvitra.common.service.UserService commonUserService,
                            LicenseService licenseService,
                            @Lazy @Qualifier("VTSessionManager") SessionManager sessionManager) {
        this.dslContext = dslContext;
        this.workspaceRepository = workspaceRepository;
        this.workspaceUsersRepository = workspaceUsersRepository;
        this.userRolesRepository = userRolesRepository;
        this.userRepository = userRepository;
        this.commonUserService = commonUserService;
        this.licenseService = licenseService;
        this.sessionManager = sessionManager;
    }

    /** The workspace with its members (their roles in it) and its seat counts. */
    public WorkspacesResponse getWorkspace(int workspaceId) throws SQLException, UserManagementException,
            LicenseException {
        Workspace workspace = workspaceRepository.getWorkspace(workspaceId);
        List<WorkspaceUser> users = new ArrayList<>();
        for (var row : workspaceRepository.getWorkspaceInfo(workspaceId)) {
            // Rows with a null user name are skipped and never become members in the response.
            if (row.getUserName() != null) {
                WorkspaceUser user = WorkspaceUser.from(row);
                user.setUserLoggedIn(sessionManager.isUserLoggedIn(row.getUserName()));
                users.add(user);
            }
        }
        // Total seats come from the workspace's licence and free seats from a separate
        // availableLicenses call.
        int total = licenseService.getLicense(workspaceId).getLicenseCount();
        return new WorkspacesResponse(List.of(workspace), users, total, licenseService.availableLicenses(workspaceId));
    }

    /**
     * Adds existing users to the workspace without roles (so without a licence); users already in
     * it are skipped.
     *
     * @throws UserManagementException when a username is unknown
     */
    public void addUsersToWorkspace(int workspaceId, List<String> usernames) throws DatabaseConnectionException,
            SQLException, NamingException, UserManagementException, LicenseException {
        // Stops at the first unknown username; members added earlier in the same loop have already
        // been inserted.
        for (String username : usernames) {
            if (!userRepository.doesUserExist(username)) {
                throw new UserManagementException("User " + username + " does not exist");
            }
            if (workspaceUsersRepository.isUserInWorkspace(username, workspaceId)) {
                continue;
            }
            String storedName = userRepository.getUsernameWithCorrectCase(username);
            // The stored spelling is inserted, so membership rows keep the account's own case
            // whatever case the caller used.
            dslContext.insertInto(WORKSPACE_USERS, WORKSPACE_USERS.USER_NAME, WORKSPACE_USERS.WORKSPACE_ID)
                    .values(storedName, workspaceId)
                    .execute();
            // The workspace becomes the user's default only when the user has none; an existing
            // default is kept.
            if (userRepository.getDefaultWorkspace(storedName) == null) {
                userRepository.setDefaultWorkspace(workspaceId, storedName);
            }
        }
    }

    /**
     * Removes the user's membership and roles in the workspace and ends the user's sessions, so
     * the change takes effect at once.
     */
    public void removeUserFromWorkspace(String username, int workspaceId) throws SQLException,
            UserManagementException, LicenseException, DatabaseConnectionException, NamingException {
        Integer workspaceUserId = workspaceUsersRepository.findWorkspaceUserId(workspaceId, username)
                .orElseThrow(() -> new UserManagementException("User not found in this workspace."));
        // Roles are keyed by the membership id, so they are deleted while that id's row still
        // exists.
        userRolesRepository.deleteRolesForUserInWorkspace(workspaceUserId);
        dslContext.deleteFrom(WORKSPACE_USERS).where(WORKSPACE_USERS.ID.eq(workspaceUserId)).execute();
        // The default workspace is cleared only when it points at this workspace; a default
        // elsewhere is left untouched.
        dslContext.update(USERS)
                .setNull(USERS.DEFAULT_WORKSPACE)
                .where(USERS.USER_NAME.equalIgnoreCase(username))
                .and(USERS.DEFAULT_WORKSPACE.eq(workspaceId))
                .execute();
        sessionManager.expireUserSessions(username);
        SessionManager.addInvalidSessionMessage(username, SessionManager.SESSION_EXPIRED_BY_PERMISSIONS);
    }

    /**
     * Replaces the member's roles in the workspace. Granting the licence (the user role) to a
     * member who does not hold it needs a free seat.
     *
     * @throws LicenseException when no seat is free
     */
    public void editUserPermissions(int workspaceId, String username, boolean isLicensed, boolean isUserAdmin,
                                    boolean isReadabilitySettingsAdmin, boolean isAcronymSettingsAdmin,
                                    boolean isDiscoverySettingsAdmin, boolean isExcelOutputsAdmin,
                                    boolean isDictionariesAdmin, boolean isProposalStagesAdmin,
                                    boolean isDocStyleTemplatesAdmin, boolean isEditCurrenciesAdmin,
                                    boolean isArchiveStatusesAdmin, boolean isEditCustomFieldsAdmin,
                                    boolean isShreddingTemplatesAdmin, boolean isCustomCategoriesAdmin,
                                    boolean isStyleGuidesAdmin, boolean isWatchwordListsAdmin,
                                    boolean isHyphenationListsAdmin, boolean isProposalOutlinesAdmin)
            throws SQLException, UserManagementException, LicenseException, DatabaseConnectionException,
            NamingException {
        int workspaceUserId = workspaceUsersRepository.findWorkspaceUserId(workspaceId, username)
                .orElseThrow(() -> new UserManagementException("User not found in this workspace."));
        List<Roles.UserRoles> current = userRolesRepository.getUserRolesForWorkspaceUserId(workspaceUserId);
        boolean licensedNow = current.contains(Roles.UserRoles.USER);
        // Only a member gaining the licence needs a seat: with 5 seats all used, re-saving a
        // licensed member passes, while licensing an unlicensed one throws here before any role is
        // changed.
        if (isLicensed && !licensedNow && licenseService.availableLicenses(workspaceId) <= 0) {
            throw new LicenseException("No licenses available");
        }
        userRolesRepository.deleteRolesForUserInWorkspace(workspaceUserId);
        // The arguments pass isUserAdmin before isLicensed, unlike this method's own parameter
        // order.
        userRolesRepository.setUserRolesForWorkspaceUserId(workspaceUserId, isUserAdmin, isLicensed,
                isReadabilitySettingsAdmin, isAcronymSettingsAdmin, isDiscoverySettingsAdmin, isExcelOutputsAdmin,
                isDictionariesAdmin, isProposalStagesAdmin, isDocStyleTemplatesAdmin, isEditCurrenciesAdmin,
                isArchiveStatusesAdmin, isEditCustomFieldsAdmin, isShreddingTemplatesAdmin, isCustomCategoriesAdmin,
                isStyleGuidesAdmin, isWatchwordListsAdmin, isHyphenationListsAdmin, isProposalOutlinesAdmin);
        // The comparison uses List.equals, so it depends on the order in which the repository
        // returns roles as well as on which roles are held.
        if (!userRolesRepository.getUserRolesForWorkspaceUserId(workspaceUserId).equals(current)) {
            // Sessions carry the roles they signed in with, so they are ended to apply the change.
            sessionManager.expireUserSessions(username);
            SessionManager.addInvalidSessionMessage(username, SessionManager.SESSION_EXPIRED_BY_PERMISSIONS);
        }
    }

    /**
     * Imports users with their roles into the workspace. Each row (see IMPORT_HEADER; a header row
     * is optional) creates the user when unknown, with the given password (one-time when oneTimePassword),
     * adds them to the workspace and sets their roles. A failing row is reported and does not stop
     * the others.
     */
    public ImportUsersWithRolesResponse importUsersFromCsv(MultipartFile file, String password, int workspaceId,
                                                           boolean oneTimePassword)
            throws IOException, SQLException, LicenseException, UserManagementException, DatabaseConnectionException,
            NamingException {
        // A blank password rejects the whole import before the file is read.
        if (StringUtils.isBlank(password)) {
            throw new UserManagementException("A password is required for imported users");
        }
        StringBuilder out = new StringBuilder();
        int total = 0;
        int imported = 0;
        int licensed = 0;
        try (Reader reader = new InputStreamReader(BOMInputStream.builder().setInputStream(file.getInputStream()).get(),
                StandardCharsets.UTF_8);
             CSVParser parser = CSVFormat.DEFAULT.builder().setTrim(true).setIgnoreEmptyLines(true).get().parse(reader);
             CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)) {
            // The report header is IMPORT_HEADER plus a result column.
            List<String> header = new ArrayList<>(List.of(IMPORT_HEADER));
            header.add("result");
            printer.printRecord(header);
            for (CSVRecord row : parser) {
                // A header is recognised only on the first record and only by a first cell of
                // "username" in any case.
                if (row.getRecordNumber() == 1 && "username".equalsIgnoreCase(row.get(0))) {
                    continue;
                }
                total++;
                List<String> values = new ArrayList<>(row.toList());
                String result;
                try {
                    boolean grantsLicence = importRow(values, password, oneTimePassword, workspaceId);
                    imported++;
                    if (grantsLicence) {
                        licensed++;
                    }
                    result = "Imported";
                } catch (Exception e) {
                    log.info("CSV import row {} failed: {}", row.getRecordNumber(), e.getMessage());
                    result = "Failed: " + e.getMessage();
                }
                // Rows are not padded, so the result follows the row's last cell; for
                // "jdoe,John,Doe" it sits under the licensed column of the report.
                values.add(result);
                printer.printRecord(values);
            }
        }
        // Licensed counts imported rows whose licensed cell was true, whether or not the member
        // held the licence before.
        return new ImportUsersWithRolesResponse(total, imported, total - imported, out.toString(), licensed);
    }

    private boolean importRow(List<String> values, String password, boolean oneTimePassword, int workspaceId) throws Exception {
        // Rows with fewer than three cells or a blank username, first name or last name fail
        // before any database call.
        if (values.size() < 3 || StringUtils.isAnyBlank(values.get(0), values.get(1), values.get(2))) {
            throw new UserManagementException("username, first name and last name are required");
        }
        String username = values.get(0);
        // An existing account is reused as it is; the names and password from the file are not
        // applied to it.
        if (!userRepository.doesUserExist(username)) {
            User user = new User();
            user.setUserName(username);
            user.setFirstName(values.get(1));
            user.setLastName(values.get(2));
            user.setPassword(password);
            commonUserService.createUser(user, oneTimePassword);
        }
        // An existing member is skipped by addUsersToWorkspace, so re-importing a row only updates
        // roles.
        addUsersToWorkspace(workspaceId, List.of(username));
        // Eighteen flags, one per role column after the first three; flags[i] comes from column
        // i+3 and a missing cell counts as false.
        boolean[] flags = new boolean[IMPORT_HEADER.length - 3];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = i + 3 < values.size() && isTrue(values.get(i + 3));
        }
        // Roles are set last, so a LicenseException here comes after the user has been created and
        // added, and importRow does not undo those steps.
        editUserPermissions(workspaceId, userRepository.getUsernameWithCorrectCase(username), flags[0], flags[1],
                flags[2], flags[3], flags[4], flags[5], flags[6], flags[7], flags[8], flags[9], flags[10], flags[11],
                flags[12], flags[13], flags[14], flags[15], flags[16], flags[17]);
        // Example: "jdoe,John,Doe,yes,x" gives licensed and userAdmin true, all other roles false,
        // and returns true.
        return flags[0];
    }

    private static boolean isTrue(String value) {
        // Null becomes "" and so false; "X " trims and lower-cases to "x" and is true. This
        // accepts y and x too, which UserService's import does not.
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("1") || v.equals("x");
    }
}
