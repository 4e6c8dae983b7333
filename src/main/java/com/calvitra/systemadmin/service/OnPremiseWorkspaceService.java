/*
 * Workspace administration of an on-premises installation for the system admin: the list of every
 * workspace with counts, licence and members; creating (cloned from the template workspace),
 * renaming and deleting workspaces; membership and permissions; seat reservations; and collecting
 * the server logs for download.
 */
package com.calvitra.systemadmin.service;

import static com.calvitra.documentstore.db.tables.WorkspaceInfo.WORKSPACE_INFO;

import com.calvitra.common.condition.OnPremiseModeCondition;
import com.calvitra.common.dto.WorkspaceUser;
import com.calvitra.common.dto.WorkspacesResponse;
import com.calvitra.common.exception.LicenseException;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.exception.DatabaseConnectionException;
import com.calvitra.license.entity.OnPremLicense;
import com.calvitra.license.repository.LicenseUsageRepository;
import com.calvitra.license.service.LicenseService;
import com.calvitra.systemadmin.repository.WorkspaceRepository;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.usermanagement.Workspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.naming.NamingException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Spring creates this service only when OnPremiseModeCondition matches.
 */
@Slf4j
@Service
@Conditional(OnPremiseModeCondition.class)
public class OnPremiseWorkspaceService {

    private final WorkspaceRepository workspaceRepository;
    private final WorkspaceService workspaceService;
    private final LicenseService licenseService;
    private final LicenseUsageRepository licenseUsageRepository;
    private final DSLContext dslContext;
    private final Environment environment;

    /**
     * The qualifiers pick the beans named SystemAdminWorkspaceRepository and
     * SystemAdminWorkspaceService for the two workspace collaborators.
     */
    public OnPremiseWorkspaceService(@Qualifier("SystemAdminWorkspaceRepository") WorkspaceRepository workspaceRepository,
                                     @Qualifier("SystemAdminWorkspaceService") WorkspaceService workspaceService,
                                     LicenseService licenseService,
                                     LicenseUsageRepository licenseUsageRepository,
                                     DSLContext dslContext,
                                     Environment environment) {
        this.workspaceRepository = workspaceRepository;
        this.workspaceService = workspaceService;
        this.licenseService = licenseService;
        this.licenseUsageRepository = licenseUsageRepository;
        this.dslContext = dslContext;
        this.environment = environment;
    }

    /** Every workspace with its counts and reservations, every membership, and the seats. */
    public WorkspacesResponse getWorkspaces() throws SQLException, LicenseException {
        List<Workspace> workspaces;
        try {
            // The cast selects the overload that takes a String, with null as that argument; a
            // UserManagementException is rethrown as SQLException with the original as cause.
            workspaces = workspaceRepository.getWorkspaceInfo((String) null);
        } catch (UserManagementException e) {
            throw new SQLException(e.getMessage(), e);
        }
        // Rows with no user name are skipped; the rest are not merged, so a user in three
        // workspaces yields three entries, ordered by user name.
        List<WorkspaceUser> users = dslContext.selectFrom(WORKSPACE_INFO)
                .where(WORKSPACE_INFO.USER_NAME.isNotNull())
                .orderBy(WORKSPACE_INFO.USER_NAME)
                .fetch(WorkspaceUser::from);
        // With no on-premises licence both total and available seats are zero and getLicenseInfo
        // is not called; otherwise the free seats come from it, and its UserManagementException
        // becomes a LicenseException.
        OnPremLicense license = licenseService.findOnPremLicense().orElse(null);
        int total = license == null ? 0 : license.getLicenseCount();
        int available = 0;
        if (license != null) {
            try {
                available = licenseService.getLicenseInfo().getUnusedLicenses();
            } catch (UserManagementException e) {
                throw new LicenseException(e.getMessage(), e);
            }
        }
        return new WorkspacesResponse(workspaces, users, total, available);
    }

    public void removeUserFromWorkspace(String username, int workspaceId) throws SQLException,
            UserManagementException, LicenseException, DatabaseConnectionException, NamingException {
        // Delegates to the system-admin WorkspaceService; no checks are made here.
        workspaceService.removeUserFromWorkspace(username, workspaceId);
    }

    public void addUsersToWorkspace(int workspaceId, List<String> usernames) throws DatabaseConnectionException,
            SQLException, NamingException, UserManagementException, LicenseException {
        workspaceService.addUsersToWorkspace(workspaceId, usernames);
    }

    public void renameWorkspace(int workspaceId, String workspaceName) throws SQLException, LicenseException,
            ValidateException {
        // The name is checked and trimmed before the repository sees it, unlike deleteWorkspace,
        // which passes the id straight through.
        workspaceRepository.renameWorkspace(workspaceId, requireName(workspaceName));
    }

    public void deleteWorkspace(int workspaceId) throws SQLException, LicenseException {
        workspaceRepository.deleteWorkspace(workspaceId);
    }

    /** Creates a workspace as a copy of the current template workspace and returns its id. */
    public int cloneWorkspaceFromCurrentTemplate(String workspaceName) throws SQLException, LicenseException,
            ValidateException {
        // Validation happens before cloning, so a blank name creates nothing.
        return workspaceRepository.cloneWorkspaceFromCurrentTemplate(requireName(workspaceName));
    }

    private static String requireName(String workspaceName) throws ValidateException {
        // Null, empty and whitespace-only names are rejected; otherwise the trimmed text is used,
        // so "  Sales " becomes "Sales".
        if (StringUtils.isBlank(workspaceName)) {
            throw new ValidateException("The workspace name cannot be empty");
        }
        return workspaceName.trim();
    }

    /**
     * Reserves seats for a workspace. A reservation cannot be negative, and all reservations
     * together cannot exceed the seats of the licence.
     */
    public void setReservedLicenses(int workspaceId, int reservedLicenses) throws SQLException, LicenseException {
        // Zero passes; only negative counts are refused, before the licence is read.
        if (reservedLicenses < 0) {
            throw new LicenseException("Reserved licenses cannot be negative");
        }
        // Without a licence no reservation can be set, not even zero.
        OnPremLicense license = licenseService.findOnPremLicense()
                .orElseThrow(() -> new LicenseException(LicenseService.NO_LICENSE));
        // The workspace's current reservation is left out of the sum, so the new value replaces it
        // instead of adding to it. Example: 10 seats and reservations {1: 3, 2: 4}; setting
        // workspace 2 to 6 checks 3 + 6 = 9 and passes, setting it to 8 checks 3 + 8 = 11 and
        // fails.
        int reservedElsewhere = 0;
        for (Map.Entry<Integer, Integer> reserved : licenseUsageRepository.getReservedLicensesByWorkspace().entrySet()) {
            // The Integer key is unboxed for this comparison, so ids compare by value.
            if (reserved.getKey() != workspaceId) {
                reservedElsewhere += reserved.getValue();
            }
        }
        if (reservedElsewhere + reservedLicenses > license.getLicenseCount()) {
            throw new LicenseException("Reserved licenses exceed the " + license.getLicenseCount()
                    + " licenses available");
        }
        licenseUsageRepository.setReservedLicenses(workspaceId, reservedLicenses);
    }

    public void editUserPermissions(int workspaceId, String username, boolean isActive, boolean isUserAdmin,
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
        // The permission flags are passed by position; a new flag has to be added at the same
        // place in this signature and in this call.
        workspaceService.editUserPermissions(workspaceId, username, isActive, isUserAdmin, isReadabilitySettingsAdmin,
                isAcronymSettingsAdmin, isDiscoverySettingsAdmin, isExcelOutputsAdmin, isDictionariesAdmin,
                isProposalStagesAdmin, isDocStyleTemplatesAdmin, isEditCurrenciesAdmin, isArchiveStatusesAdmin,
                isEditCustomFieldsAdmin, isShreddingTemplatesAdmin, isCustomCategoriesAdmin, isStyleGuidesAdmin,
                isWatchwordListsAdmin, isHyphenationListsAdmin, isProposalOutlinesAdmin);
    }

    /**
     * Copies the server's log files (logging.file.path, or the folder of logging.file.name, else
     * ./logs) into a new folder under the temporary directory and returns that folder's name, which
     * GET /systemAdmin/downloadLogs streams as a zip.
     */
    public String downloadLogs() throws IOException {
        Path logDirectory = resolveLogDirectory();
        // A random folder name keeps concurrent downloads apart; the returned name is all a later
        // request needs to find the folder under java.io.tmpdir.
        String folderName = "logs_" + UUID.randomUUID();
        Path target = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), folderName));
        if (Files.isDirectory(logDirectory)) {
            try (Stream<Path> files = Files.list(logDirectory)) {
                // Only regular files directly in the log folder are copied; subfolders and their
                // contents are left out, and a name already present in the new folder is
                // overwritten.
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    Files.copy(file, target.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } else {
            // A missing log folder is not an error: the empty folder is still created and its name
            // returned.
            log.warn("Log directory {} does not exist; the log download is empty", logDirectory);
        }
        return folderName;
    }

    private Path resolveLogDirectory() {
        // logging.file.path wins whenever it is set and not blank.
        String path = environment.getProperty("logging.file.path");
        if (StringUtils.isNotBlank(path)) {
            return Paths.get(path);
        }
        String name = environment.getProperty("logging.file.name");
        // The file name is made absolute first, so a relative name such as app/server.log resolves
        // against the working directory and yields its folder; only a name whose absolute form has
        // no parent falls through.
        if (StringUtils.isNotBlank(name) && Paths.get(name).toAbsolutePath().getParent() != null) {
            return Paths.get(name).toAbsolutePath().getParent();
        }
        // The fallback is relative, so it means the logs folder under the working directory.
        return Paths.get("logs");
    }
}
