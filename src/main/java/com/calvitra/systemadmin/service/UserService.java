/*
 * Installation-wide user administration for the system admin: the user list with seat counts,
 * creating, editing and deleting accounts, the system-admin role, CSV import of accounts and the
 * user-list export.
 */
package com.calvitra.systemadmin.service;

import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.SystemRoles.SYSTEM_ROLES;
import static com.calvitra.documentstore.db.tables.Users.USERS;
import static com.calvitra.documentstore.db.tables.WorkspaceInfo.WORKSPACE_INFO;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;

import com.calvitra.common.dto.WorkspaceUser;
import com.calvitra.common.exception.LicenseException;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.common.service.CsvService;
import com.calvitra.documentstore.db.tables.records.WorkspaceInfoRecord;
import com.calvitra.exception.CSVReportException;
import com.calvitra.license.service.LicenseService;
import com.calvitra.repository.UserRolesRepository;
import com.calvitra.session.SessionManager;
import com.calvitra.systemadmin.dto.ImportUsersResponse;
import com.calvitra.systemadmin.dto.LicenseInfoResponse;
import com.calvitra.systemadmin.dto.UsersResponse;
import com.calvitra.usermanagement.User;
import com.calvitra.usermanagement.UserAlreadyExistsException;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.utils.CSVUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Provides installation-wide user administration: listing every user with seat counts, creating,
 * editing and deleting accounts, the system-admin role, CSV import and the user-list export.
 * userRows merges workspace_info rows with synthetic rows for users who belong to no workspace,
 * and both getUsers and exportUserList build on it. The create, edit and delete methods run in one
 * Spring transaction each, and importUsersFromCsv calls createUser through the lazily injected
 * self proxy so that each row gets its own transaction. Deleting an account also ends its sessions
 * through the SessionManager.
 */
@Slf4j
@Service("SystemAdminUserService")
public class UserService {

    private final DSLContext dslContext;
    private final UserRepository userRepository;
    private final com.calvitra.systemadmin.repository.UserRepository systemAdminUserRepository;
    private final com.calvitra.common.service.UserService commonUserService;
    private final UserRolesRepository userRolesRepository;
    private final LicenseService licenseService;
    private final CsvService csvService;
    private final SessionManager sessionManager;

    /**
     * Lazy reference to this bean's own Spring proxy; calls made through it pass through the
     * transactional proxy, which a plain this.createUser(...) call would bypass.
     */
    @Autowired
    @Lazy
    @Qualifier("SystemAdminUserService")
    private UserService self;

    public UserService(DSLContext dslContext,
                       @Qualifier("CommonUserRepository") UserRepository userRepository,
                       @Qualifier("SystemAdminUserRepository")
                       com.calvitra.systemadmin.repository.UserRepository systemAdminUserRepository,
                       @Qualifier("CommonUserService") com.calvitra.common.service.UserService commonUserService,
                       UserRolesRepository userRolesRepository,
                       LicenseService licenseService,
                       CsvService csvService,
                       @Lazy @Qualifier("VTSessionManager") SessionManager sessionManager) {
        this.dslContext = dslContext;
        this.userRepository = userRepository;
        this.systemAdminUserRepository = systemAdminUserRepository;
        this.commonUserService = commonUserService;
        this.userRolesRepository = userRolesRepository;
        this.licenseService = licenseService;
        this.csvService = csvService;
        this.sessionManager = sessionManager;
    }

    /**
     * Every user of the installation (with their roles and workspaces; users in no workspace
     * too), with the installation's seats.
     */
    public UsersResponse getUsers() throws SQLException, LicenseException {
        LicenseInfoResponse licenseInfo;
        // Licence data is read first, so a failing licence lookup ends the call before any user
        // query runs; its UserManagementException is rethrown as the declared LicenseException.
        try {
            licenseInfo = licenseService.getLicenseInfo();
        } catch (com.calvitra.usermanagement.UserManagementException e) {
            throw new LicenseException(e.getMessage(), e);
        }
        List<WorkspaceInfoRecord> rows = userRows();
        // Keyed by user name, so a user listed once per workspace in rows is looked up each time
        // and written to the same key, ending up with a single entry.
        Map<String, Boolean> loggedIn = new HashMap<>();
        for (WorkspaceInfoRecord row : rows) {
            loggedIn.put(row.getUserName(), sessionManager.isUserLoggedIn(row.getUserName()));
        }
        return new UsersResponse(licenseInfo.getLicenseCount(), licenseInfo.getUnusedLicenses(), rows, loggedIn);
    }

    /**
     * Creates the account (the password is stored BCrypt-hashed) and, when asked, makes it a
     * system admin.
     *
     * @throws UserAlreadyExistsException when the username is taken (ignoring case)
     */
    @Transactional(rollbackFor = Exception.class)
    public void createUser(User user, boolean oneTimePassword, boolean isSystemAdmin)
            throws SQLException, UserManagementException, LicenseException {
        // The checks run in this order: blank username, existing name, then blank password; a
        // taken name is reported even when the password is also blank.
        if (StringUtils.isBlank(user.getUserName())) {
            throw new UserManagementException("The username cannot be empty");
        }
        if (userRepository.doesUserExist(user.getUserName())) {
            throw new UserAlreadyExistsException(user.getUserName());
        }
        if (StringUtils.isBlank(user.getPassword())) {
            throw new UserManagementException("The password cannot be empty");
        }
        commonUserService.createUser(user, oneTimePassword);
        if (isSystemAdmin) {
            systemAdminUserRepository.setSystemAdmin(user.getUserName(), true);
        }
    }

    /**
     * Changes names, the password when one is given, and the system-admin role.
     */
    @Transactional(rollbackFor = Exception.class)
    public void editUser(String userName, String firstName, String lastName, String password, boolean isSystemAdmin)
            throws SQLException, LicenseException, UserManagementException {
        if (!userRepository.doesUserExist(userName)) {
            throw new UserManagementException("User " + userName + " does not exist");
        }
        // The name as given may differ in case from the stored one; every following update uses
        // the stored spelling.
        String storedName = userRepository.getUsernameWithCorrectCase(userName);
        userRepository.updateUser(storedName, firstName, lastName);
        if (StringUtils.isNotBlank(password)) {
            userRepository.updatePassword(storedName, password);
        }
        // Called on every edit, so passing false removes an existing system-admin role rather than
        // leaving it as it is.
        systemAdminUserRepository.setSystemAdmin(storedName, isSystemAdmin);
    }

    /**
     * Deletes the account with its workspace memberships, roles and system roles, and ends its
     * sessions.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteUser(String username) throws SQLException, UserManagementException, LicenseException {
        if (!userRepository.doesUserExist(username)) {
            throw new UserManagementException("User " + username + " does not exist");
        }
        // Roles are removed under the stored spelling, while the workspace memberships below are
        // matched ignoring case.
        userRolesRepository.removeAllRolesForUser(userRepository.getUsernameWithCorrectCase(username));
        dslContext.deleteFrom(WORKSPACE_USERS).where(WORKSPACE_USERS.USER_NAME.equalIgnoreCase(username)).execute();
        systemAdminUserRepository.removeSystemRoles(username);
        userRepository.deleteUser(username);
        // Sessions are ended only after all database deletes have succeeded; a failure above
        // throws before any session is touched.
        sessionManager.expireUserSessions(username);
        SessionManager.addInvalidSessionMessage(username, SessionManager.SESSION_EXPIRED_BY_ADMIN);
    }

    /**
     * Creates accounts from a CSV file (columns username, firstName, lastName and optionally
     * systemAdmin; a header row is optional), each with the given password as a one-time password.
     * A failing row is reported and does not stop the others.
     */
    public ImportUsersResponse importUsersFromCsv(MultipartFile file, String password)
            throws SQLException, IOException, LicenseException {
        // Checked before the file is opened, so a blank password rejects the whole import without
        // reading any rows.
        if (StringUtils.isBlank(password)) {
            throw new LicenseException("A password is required for imported users");
        }
        StringBuilder out = new StringBuilder();
        int total = 0;
        int imported = 0;
        // BOMInputStream drops a leading byte-order mark, so a file saved with one still has
        // "username" as its first cell and the header is recognised.
        try (Reader reader = new InputStreamReader(BOMInputStream.builder().setInputStream(file.getInputStream()).get(),
                StandardCharsets.UTF_8);
             CSVParser parser = CSVFormat.DEFAULT.builder().setTrim(true).setIgnoreEmptyLines(true).get().parse(reader);
             CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)) {
            printer.printRecord("username", "firstName", "lastName", "systemAdmin", "result");
            for (CSVRecord row : parser) {
                // Only the first record can be a header, and only when its first cell is
                // "username" in any case; a later row with that value is imported as a user.
                if (row.getRecordNumber() == 1 && "username".equalsIgnoreCase(row.get(0))) {
                    continue;
                }
                total++;
                List<String> values = new ArrayList<>(row.toList());
                // Short rows are padded to four cells: "jdoe,John" becomes [jdoe, John, "", ""],
                // which then fails the name check below.
                while (values.size() < 4) {
                    values.add("");
                }
                String result;
                try {
                    User user = new User();
                    user.setUserName(values.get(0));
                    user.setFirstName(values.get(1));
                    user.setLastName(values.get(2));
                    user.setPassword(password);
                    if (StringUtils.isAnyBlank(user.getFirstName(), user.getLastName())) {
                        throw new UserManagementException("first name and last name are required");
                    }
                    String admin = values.get(3).trim().toLowerCase(Locale.ROOT);
                    // Admin cell "Yes" becomes "yes" and grants the role; anything other than
                    // true, yes or 1 (including an empty cell) creates a normal user.
                    self.createUser(user, true, admin.equals("true") || admin.equals("yes") || admin.equals("1"));
                    imported++;
                    result = "Imported";
                } catch (UserManagementException | SQLException e) {
                    result = "Failed: " + e.getMessage();
                }
                // Cells beyond the fourth are dropped, so every report row has exactly five
                // columns matching the header printed above.
                values = new ArrayList<>(values.subList(0, 4));
                values.add(result);
                printer.printRecord(values);
            }
        }
        // The failed count is derived: 10 data rows with 7 imported give 3 failed.
        return new ImportUsersResponse(total, imported, total - imported, out.toString());
    }

    /** Writes every user with their workspaces and system-admin role as a CSV download. */
    public void exportUserList(HttpServletRequest request, HttpServletResponse response)
            throws SQLException, CSVReportException, IOException {
        List<String[]> data = new ArrayList<>();
        data.add(new String[] {"Username", "First name", "Last name", "Workspaces", "System admin", "Last active"});
        for (WorkspaceUser user : getUsersOrNone()) {
            // The four text cells pass through CSVUtils.neutraliseFormula; the boolean and
            // timestamp cells are not, and null names or workspaces become empty strings.
            data.add(new String[] {
                    CSVUtils.neutraliseFormula(user.getUsername()),
                    CSVUtils.neutraliseFormula(StringUtils.defaultString(user.getFirstName())),
                    CSVUtils.neutraliseFormula(StringUtils.defaultString(user.getLastName())),
                    CSVUtils.neutraliseFormula(user.getWorkspaces() == null ? "" : String.join(", ", user.getWorkspaces())),
                    String.valueOf(user.isSystemAdmin()),
                    user.getLastActive() == null ? "" : user.getLastActive().toString()});
        }
        // The rows are formatted into one CSV string and handed to CsvService, which writes it to
        // the response under the name UserList.
        csvService.downloadCsv(CSVUtils.formatToCSV(data), "UserList", request, response);
    }

    private List<WorkspaceUser> getUsersOrNone() throws SQLException {
        Map<String, Boolean> none = Map.of();
        // Reuses UsersResponse only for turning rows into WorkspaceUser objects; seats are passed
        // as 0 and the login map is empty, so no licence or session lookups happen for the export.
        return new UsersResponse(0, 0, userRows(), none).getUsers();
    }

    /** The workspace_info rows, and a row (with its system roles) for each user in no workspace. */
    private List<WorkspaceInfoRecord> userRows() {
        // Rows from workspace_info come first, ordered by user name; users added below follow
        // them, so the whole list is not sorted as one.
        List<WorkspaceInfoRecord> rows = new ArrayList<>(dslContext.selectFrom(WORKSPACE_INFO)
                .orderBy(WORKSPACE_INFO.USER_NAME)
                .fetch());
        Set<String> listed = new HashSet<>();
        // Names are lower-cased so that a USERS row is recognised as listed even when
        // workspace_info spells the name in a different case.
        rows.forEach(r -> listed.add(StringUtils.lowerCase(r.getUserName())));
        dslContext.selectFrom(USERS).orderBy(USERS.USER_NAME).fetch().forEach(user -> {
            // Only users absent from workspace_info get a synthetic row, built from their USERS
            // columns with the last web sign-in as last active.
            if (!listed.contains(user.getUserName().toLowerCase())) {
                WorkspaceInfoRecord row = new WorkspaceInfoRecord();
                row.setUserName(user.getUserName());
                row.setFirstName(user.getFirstName());
                row.setLastName(user.getLastName());
                row.setLastActive(user.getWebLastSignIn());
                // One query per such user; role names "A" and "B" are joined into "A,B", and no
                // roles gives an empty string.
                row.setSystemRoles(String.join(",", dslContext.select(ROLES.ROLE_NAME).from(SYSTEM_ROLES)
                        .join(ROLES).on(ROLES.ROLE_ID.eq(SYSTEM_ROLES.ROLE_ID))
                        .where(SYSTEM_ROLES.USER_NAME.eq(user.getUserName())).fetch(ROLES.ROLE_NAME)));
                rows.add(row);
            }
        });
        return rows;
    }
}
