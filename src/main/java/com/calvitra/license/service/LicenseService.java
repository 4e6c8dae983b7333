/*
 * Answers every licence question of the application: which licence applies (the workspace's cloud
 * licence in cloud mode, the installation's single licence otherwise), whether it has expired,
 * how many seats are used and left, and the expiry warning shown after sign-in. Nothing here
 * creates a licence: without a stored one every check reports unlicensed.
 */
package com.calvitra.license.service;

import com.calvitra.common.exception.LicenseException;
import com.calvitra.documentstore.db.tables.Workspaces;
import com.calvitra.dto.ApplicationInfo;
import com.calvitra.dto.UserInfo;
import com.calvitra.license.entity.CloudLicense;
import com.calvitra.license.entity.License;
import com.calvitra.license.entity.OnPremLicense;
import com.calvitra.license.repository.CloudLicenseRepository;
import com.calvitra.license.repository.LicenseUsageRepository;
import com.calvitra.license.repository.OnPremiseLicenseRepository;
import com.calvitra.systemadmin.dto.LicenseInfoResponse;
import com.calvitra.systemadmin.dto.LicenseSummaryResponse;
import com.calvitra.useradmin.dto.LicenseInfoWithWorkspaceResponse;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.utils.SystemUtils;

import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LicenseService {

    /** A time-limited licence is announced this many days before it ends. */
    public static final int EXPIRY_WARNING_DAYS = 30;
    public static final String NO_LICENSE = "No license found";

    private final ObjectProvider<OnPremiseLicenseRepository> onPremiseLicenseRepository;
    private final CloudLicenseRepository cloudLicenseRepository;
    private final LicenseUsageRepository licenseUsageRepository;
    private final DSLContext dslContext;

    public LicenseService(ObjectProvider<OnPremiseLicenseRepository> onPremiseLicenseRepository,
                          CloudLicenseRepository cloudLicenseRepository,
                          LicenseUsageRepository licenseUsageRepository,
                          DSLContext dslContext) {
        this.onPremiseLicenseRepository = onPremiseLicenseRepository;
        this.cloudLicenseRepository = cloudLicenseRepository;
        this.licenseUsageRepository = licenseUsageRepository;
        this.dslContext = dslContext;
    }

    /** The installation's licence (on-premises), if one is stored. */
    public Optional<OnPremLicense> findOnPremLicense() {
        OnPremiseLicenseRepository repository = onPremiseLicenseRepository.getIfAvailable();
        return repository == null ? Optional.empty() : repository.getLicense();
    }

    /** The licence that applies to the workspace, if any. */
    public Optional<? extends License> findLicense(Integer workspaceId) throws SQLException {
        if (SystemUtils.isCloudMode()) {
            return workspaceId == null ? Optional.empty() : cloudLicenseRepository.getLicenseByWorkspaceId(workspaceId);
        }
        return findOnPremLicense();
    }

    /**
     * The licence that applies to the workspace: its cloud licence in cloud mode, the
     * installation's licence otherwise.
     *
     * @throws LicenseException when there is none
     */
    public License getLicense(int workspaceId) throws SQLException, LicenseException {
        return findLicense(workspaceId).orElseThrow(() -> new LicenseException(NO_LICENSE));
    }

    /** Seats the workspace can still give to a user. */
    public int availableLicenses(int workspaceId) throws SQLException, LicenseException {
        License license = getLicense(workspaceId);
        Map<Integer, Integer> licensedByWorkspace = licenseUsageRepository.countLicensedUsersByWorkspace();
        if (SystemUtils.isCloudMode()) {
            return license.getLicenseCount() - licensedByWorkspace.getOrDefault(workspaceId, 0);
        }
        // On-premises: seats not used by anyone, less those that other workspaces hold in reserve.
        int reservedElsewhere = 0;
        for (Map.Entry<Integer, Integer> reserved : licenseUsageRepository.getReservedLicensesByWorkspace().entrySet()) {
            if (reserved.getKey() != workspaceId) {
                reservedElsewhere += Math.max(0, reserved.getValue() - licensedByWorkspace.getOrDefault(reserved.getKey(), 0));
            }
        }
        return license.getLicenseCount() - licenseUsageRepository.countLicensedUsers() - reservedElsewhere;
    }

    /**
     * Fills the licence state of the application info: licensed when a licence applies to the
     * user's workspace (cloud) or the installation (on-premises), expired as the licence says.
     */
    public void populateApplicationInfo(UserInfo userInfo, ApplicationInfo applicationInfo)
            throws LicenseException, SQLException, UserManagementException {
        Optional<? extends License> license = findLicense(userInfo.getWorkspaceId());
        applicationInfo.setLicensed(license.isPresent());
        applicationInfo.setHasLicenseExpired(license.map(License::hasLicenseExpired).orElse(true));
    }

    /** Whether to warn about the installation's licence at this sign-in. */
    public boolean showExpiryMessage(long lastLogin) {
        return showExpiryMessage(findOnPremLicense(), lastLogin);
    }

    /** Whether to warn about the workspace's cloud licence at this sign-in. */
    public boolean showExpiryMessage(long lastLogin, int workspaceId) throws SQLException {
        return showExpiryMessage(cloudLicenseRepository.getLicenseByWorkspaceId(workspaceId), lastLogin);
    }

    /**
     * A time-limited licence that has ended or ends within EXPIRY_WARNING_DAYS is announced at the
     * first sign-in of each day (lastLogin, epoch ms, is before today; 0 means never).
     */
    private static boolean showExpiryMessage(Optional<? extends License> license, long lastLogin) {
        if (license.isEmpty() || !isTimeLimited(license.get())) {
            return false;
        }
        LocalDate lastLoginDay = Instant.ofEpochMilli(lastLogin).atZone(ZoneId.systemDefault()).toLocalDate();
        return license.get().getDaysToLicenseExpiry() <= EXPIRY_WARNING_DAYS && lastLoginDay.isBefore(LocalDate.now());
    }

    public String getExpiryMessage() {
        return expiryMessage(findOnPremLicense());
    }

    public String getExpiryMessage(int workspaceId) throws SQLException {
        return expiryMessage(cloudLicenseRepository.getLicenseByWorkspaceId(workspaceId));
    }

    private static String expiryMessage(Optional<? extends License> found) {
        if (found.isEmpty()) {
            return NO_LICENSE;
        }
        License license = found.get();
        String kind = License.isTrial(license.getLicenseType()) ? "trial" : "license";
        if (!isTimeLimited(license)) {
            return "Your " + kind + " does not expire.";
        }
        int days = license.getDaysToLicenseExpiry();
        if (days < 0) {
            return "Your " + kind + " expired on " + license.getFormattedExpiryDate() + ".";
        }
        if (days == 0) {
            return "Your " + kind + " expires today.";
        }
        return "Your " + kind + " expires in " + days + (days == 1 ? " day" : " days") + ", on "
                + license.getFormattedExpiryDate() + ".";
    }

    private static boolean isTimeLimited(License license) {
        return (License.isSubscription(license.getLicenseType()) || License.isTrial(license.getLicenseType()))
                && license.getExpiryDate() != null;
    }

    /** Seat figures of the installation's licence. */
    public LicenseInfoResponse getLicenseInfo() throws SQLException, LicenseException, UserManagementException {
        OnPremLicense license = findOnPremLicense().orElseThrow(() -> new LicenseException(NO_LICENSE));
        int unusedReserved = unusedReservedLicenses(licenseUsageRepository.countLicensedUsersByWorkspace());
        int unused = license.getLicenseCount() - licenseUsageRepository.countLicensedUsers() - unusedReserved;
        return new LicenseInfoResponse(license, unused, unusedReserved,
                licenseUsageRepository.countMultiWorkspaceLicensedUsers());
    }

    /** Seats in use, the seat limit and users licensed in several workspaces, for the installation. */
    public LicenseSummaryResponse getLicenseSummary() throws SQLException, LicenseException, UserManagementException {
        OnPremLicense license = findOnPremLicense().orElseThrow(() -> new LicenseException(NO_LICENSE));
        return new LicenseSummaryResponse(licenseUsageRepository.countLicensedUsers(), license.getLicenseCount(),
                licenseUsageRepository.countMultiWorkspaceLicensedUsers());
    }

    /**
     * The summary seen from a workspace: in cloud mode the workspace's own licence and users, on
     * premises the installation's.
     */
    public LicenseSummaryResponse getLicenseSummary(int workspaceId) throws SQLException, LicenseException,
            UserManagementException {
        if (!SystemUtils.isCloudMode()) {
            return getLicenseSummary();
        }
        License license = getLicense(workspaceId);
        return new LicenseSummaryResponse(licenseUsageRepository.countLicensedUsersByWorkspace().getOrDefault(workspaceId, 0),
                license.getLicenseCount(), 0);
    }

    /** The licence figures with the current workspace's share. */
    public LicenseInfoWithWorkspaceResponse getLicenseInfoWithWorkspace(int workspaceId)
            throws SQLException, LicenseException, UserManagementException {
        Map<Integer, Integer> licensedByWorkspace = licenseUsageRepository.countLicensedUsersByWorkspace();
        int available = availableLicenses(workspaceId);
        LicenseInfoResponse info = SystemUtils.isCloudMode()
                ? new LicenseInfoResponse((CloudLicense) getLicense(workspaceId), available)
                : getLicenseInfo();
        String workspaceName = dslContext.select(Workspaces.WORKSPACES.WORKSPACE_NAME)
                .from(Workspaces.WORKSPACES)
                .where(Workspaces.WORKSPACES.ID.eq(workspaceId))
                .fetchOne(Workspaces.WORKSPACES.WORKSPACE_NAME);
        return new LicenseInfoWithWorkspaceResponse(info, workspaceName, licensedByWorkspace.getOrDefault(workspaceId, 0),
                licenseUsageRepository.getReservedLicensesByWorkspace().getOrDefault(workspaceId, 0), available);
    }

    private int unusedReservedLicenses(Map<Integer, Integer> licensedByWorkspace) throws SQLException {
        int unused = 0;
        for (Map.Entry<Integer, Integer> reserved : licenseUsageRepository.getReservedLicensesByWorkspace().entrySet()) {
            unused += Math.max(0, reserved.getValue() - licensedByWorkspace.getOrDefault(reserved.getKey(), 0));
        }
        return unused;
    }
}
