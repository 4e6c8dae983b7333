/*
 * Gathers the data a dashboard front end needs for the current session: user and workspace
 * details, application and license state, CSRF token fields, version text and the available
 * opportunity data sources. setWorkspace checks the requested workspace against the user's
 * accessible workspaces, then switches the context, saves the default workspace, records login
 * time and rebuilds authentication before returning a redirect URL. getUserInfo combines
 * repository lookups with role names read from the Spring Security context, and a UserInfo is the
 * input getApplicationInfo hands to the license service. Version and commit data come from
 * ProductInfo and the optional Git properties bean.
 */
package com.calvitra.dashboard;

import com.calvitra.common.ContextManager;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.ProductInfo;
import com.calvitra.common.exception.LicenseException;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.common.repository.WorkspaceRepository;
import com.calvitra.common.service.RedirectService;
import com.calvitra.common.service.UserService;
import com.calvitra.common.service.WorkspaceService;
import com.calvitra.dto.ApplicationInfo;
import com.calvitra.dto.CSRFInfo;
import com.calvitra.dto.UserInfo;
import com.calvitra.dto.VersionInfo;
import com.calvitra.entity.Context;
import com.calvitra.enums.Roles;
import com.calvitra.enums.WorkspaceProperties;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.license.service.LicenseService;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.repository.WorkspacePropertiesRepository;
import com.calvitra.spring.VTUserDetailsServiceImpl;
import com.calvitra.systemadmin.repository.AuthenticationRepository;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.utils.SystemUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.GitProperties;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class DashboardService {


    private final UserRepository userRepository;

    private final VTUserDetailsServiceImpl vtUserDetailsService;

    private final ContextManagerService contextManagerService;

    private final UserService userService;

    private final RedirectService redirectService;

    private final LicenseService licenseService;

    /**
     * Used only to look up the workspace name in getUserInfo.
     */
    @Qualifier("commonWorkspacePropertiesRepository")
    private final WorkspaceRepository commonWorkspaceRepository;

    private final AuthenticationRepository authenticationRepository;

    @Qualifier("CommonWorkspaceService")
    private final WorkspaceService workspaceService;

    private final WorkspacePropertiesRepository workspacePropertiesRepository;

    /**
     * This systemadmin WorkspaceRepository is a different type from the common one above, and it
     * supplies the user's workspace records that getUserInfo turns into the workspace list.
     */
    @Qualifier("SystemAdminWorkspaceRepository")
    private final com.calvitra.systemadmin.repository.WorkspaceRepository workspaceRepository;
    
    private final IntercomService intercomService;

    /**
     * When true, getAvailableOpportunityDataSources lists US_GOV_CON ahead of OCDS.
     */
    @Value("${opportunity.datasource.sam.enabled}")
    private boolean opportunityDataSourceSamEnabled;

    @Autowired
    public DashboardService(final UserRepository userRepository,
                            final VTUserDetailsServiceImpl vtUserDetailsService,
                            final ContextManagerService contextManagerService,
                            final UserService userService,
                            final RedirectService redirectService,
                            final LicenseService licenseService,
                            final WorkspaceRepository commonWorkspaceRepository,
                            final AuthenticationRepository authenticationRepository,
                            final WorkspaceService workspaceService,
                            final WorkspacePropertiesRepository workspacePropertiesRepository,
                            final com.calvitra.systemadmin.repository.WorkspaceRepository workspaceRepository,
                            final IntercomService intercomService) {
        this.userRepository = userRepository;
        this.vtUserDetailsService = vtUserDetailsService;
        this.contextManagerService = contextManagerService;
        this.userService = userService;
        this.redirectService = redirectService;
        this.licenseService = licenseService;
        this.commonWorkspaceRepository = commonWorkspaceRepository;
        this.authenticationRepository = authenticationRepository;
        this.workspaceService = workspaceService;
        this.workspacePropertiesRepository = workspacePropertiesRepository;
        this.workspaceRepository = workspaceRepository;
        this.intercomService = intercomService;
    }

    /**
     * Spring also rolls back on unchecked exceptions by default, which covers the RuntimeException
     * wrappers thrown below.
     */
    @Transactional(rollbackFor = SQLException.class)
    public String setWorkspace(HttpServletRequest request,
                               HttpServletResponse response) {

        final Context ctx = contextManagerService.getContext();
        // A missing or non-numeric workspaceId parameter makes parseInt throw
        // NumberFormatException before any check or write happens.
        var workspaceId = Integer.parseInt(request.getParameter("workspaceId"));

        // The membership check runs before any state changes, so a denied request leaves the
        // context and the stored default workspace untouched.
        if (!isMemberOfWorkspace(ctx.getUsername(), workspaceId)) {
            throw new AuthorizationDeniedException(String.format("User %s is not a member of workspace %d",
                    ctx.getUsername(), workspaceId));
        }

        try {
            // The context is switched first, then the default workspace and login time are
            // persisted, and any checked failure in these steps is rethrown unchecked.
            ContextManager.initContext(ctx.getUsername(), workspaceId);
            userRepository.setDefaultWorkspace(workspaceId, ctx.getUsername());
            userService.updateUserAndWorkspaceLoginTime(ctx.getUsername(), workspaceId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Runs only after the context and default workspace have been updated, and only when those
        // steps did not throw.
        vtUserDetailsService.setAuthentication(request, response);

        return redirectService.getUrl();

    }

    /**
     * Returns true only when the id appears among the user's accessible workspace ids; a
     * SQLException surfaces as a RuntimeException.
     */
    private boolean isMemberOfWorkspace(String username, int workspaceId) {
        try {
            return userService.getAccessibleWorkspaceIds(username).contains(workspaceId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Intercom fields are set only for a user with a username, so a user without one gets
     * intercomEnabled false and a null app id; gitCommit is empty when no GitProperties bean
     * exists.
     */
    public ApplicationInfo getApplicationInfo(final UserInfo userInfo) {
        var applicationInfo = ApplicationInfo.builder()
                .productVersion(ProductInfo.productVersion)
                .buildNumber(ProductInfo.buildNumber)
                .intercomEnabled(userInfo.getUsername() != null && this.intercomService.isIntercomEnabled())
                .intercomAppId(userInfo.getUsername() != null ? this.intercomService.getAppId() : null)
                .gitCommit(gitProperties != null ? gitProperties.getShortCommitId() : "")
                .availableOpportunityDatasources(getAvailableOpportunityDataSources())
                .build();

        // Treated as expired until the license service fills in the real state
        applicationInfo.setHasLicenseExpired(true);

        // If the license lookup fails with one of these exceptions, the result is forced to
        // unlicensed and expired; any other exception propagates to the caller.
        try {
            licenseService.populateApplicationInfo(userInfo, applicationInfo);
        } catch (LicenseException | SQLException | UserManagementException exception) {
            log.warn("Program getting license information", exception);
            applicationInfo.setLicensed(false);
            applicationInfo.setHasLicenseExpired(true);
        }
        return applicationInfo;
    }

    public CSRFInfo getCSRFInfo(final HttpServletRequest httpServletRequest) {
        var csrfInfo = CSRFInfo.builder()
                .build();

        // Spring Security's CSRF filter exposes the token as a request attribute keyed by the
        // CsrfToken class name; when it is absent, the header, value and parameter fields stay
        // unset.
        CsrfToken token = (CsrfToken) httpServletRequest.getAttribute(CsrfToken.class.getName());
        if (token != null) {
            csrfInfo.setHeader(token.getHeaderName());
            csrfInfo.setValue(token.getToken());
            csrfInfo.setParameter(token.getParameterName());
        }

        return csrfInfo;
    }

    public UserInfo getUserInfo(final Integer workspaceId, final String username) throws SQLException, NoSuchAlgorithmException,
            InvalidKeyException {
        // Stays empty when no workspace is given, and workspace status is null in that case as
        // well.
        String workspaceName = "";
        if (workspaceId != null) {
            workspaceName = commonWorkspaceRepository.getWorkspaceName(workspaceId);;
        }

        final boolean isCloudMode = SystemUtils.isCloudMode();
        final boolean govMode = SystemUtils.isGovMode();
        // Both names[0] and names[1] are read below, so the returned array must hold at least two
        // entries.
        final String[] names = userRepository.getFirstAndLastName(username);
        // A value of 0 means there was no add-in login, and the builder maps it to null.
        final long addinLastLoginAt = userService.getAddinLastLoginAt(username);
        // Roles come from the current security context, not from the username argument.
        List<String> grantedRoleNames = getSessionRoleNames();

        // licensed is true only with a workspace and the USER role name among the session roles;
        // banner properties are fetched only outside cloud mode, even when workspaceId is null.
        return UserInfo.builder()
                .firstName(names[0])
                .lastName(names[1])
                .cloudMode(isCloudMode)
                .govMode(govMode)
                .authType(getAuthType())
                .roles(String.join(",", grantedRoleNames))
                .workspaceId(workspaceId)
                .workspaceName(workspaceName)
                .workspaceStatus(workspaceId == null ? null : workspacePropertiesRepository.getPropertyValue(workspaceId, WorkspaceProperties.STATUS))
                .username(username)
                .userHash(intercomService.isIntercomEnabled() ? intercomService.generateUserHash(username) : null)
                .licensed(workspaceId != null && grantedRoleNames.contains(Roles.UserRoles.USER.getRoleName()))
                .workspaces(workspaceService.populateWorkspaceFromRecordAsList(workspaceRepository.getUserWorkspaces(username)))
                .bannerProperties(isCloudMode ? null : workspacePropertiesRepository.getBannerProperties(workspaceId))
                .addinLastLoginAt(addinLastLoginAt == 0 ? null : addinLastLoginAt)
                .isLoggedIn(true)
                .build();
    }

    /**
     * Maps each granted authority to a role name, drops authorities with no match and removes
     * duplicates, so two authorities resolving to the same role give one entry. With no
     * authentication it returns an empty list, which yields an empty roles string and licensed
     * false.
     */
    private static List<String> getSessionRoleNames() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        if (authentication == null) {
            return List.of();
        }

        return authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .map(Roles::findRoleNameByAuthority)
                .flatMap(Optional::stream)
                .distinct()
                .toList();
    }

    public String getAuthType() {
        // An SSO flag reported by the authentication settings yields "SAML"; anything else yields
        // "UsernamePassword".
        return authenticationRepository.getAuthType().getIsSso() ? "SAML" : "UsernamePassword";
    }

    /**
     * Optional bean: the field stays null when none exists, and both readers fall back to an empty
     * commit id.
     */
    @Autowired(required = false)
    private GitProperties gitProperties;

    public VersionInfo getVersionInfo(final HttpServletRequest request) {
        var versionInfo = new VersionInfo();
        // The about-box file is looked up under the misc directory of the servlet context's real
        // path.
        var aboutBoxInfoFileName = request.getSession().getServletContext().getRealPath("misc")
                + File.separator
                + "CalviTra Product License Text About Box.txt";
        if (new File(aboutBoxInfoFileName).exists())        {
            final var file = new File(aboutBoxInfoFileName);
            StringBuilder contents = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String text = null;
                // Every line is followed by a break tag, so lines "a" and "b" become "a<br />b<br
                // />".
                while ((text = reader.readLine()) != null) {
                    contents.append(text + "<br />");
                }
            } catch (Exception e) {

            }
            // Exceptions while reading are ignored, so whatever text was read before a failure is
            // still stored.
            versionInfo.setAboutBoxInfo(contents.toString());
        } else {
            // When the file is missing, the about-box text is an empty string rather than null.
            versionInfo.setAboutBoxInfo("");
        }

        versionInfo.setVersion(ProductInfo.productVersion);
        versionInfo.setBuildNumber(ProductInfo.buildNumber);
        versionInfo.setGitCommit(gitProperties != null ? gitProperties.getShortCommitId() : "");
        return versionInfo;
    }

    /**
     * A new list is built on each call; OCDS is always present and always last, for example
     * [US_GOV_CON, OCDS] when the flag is on and [OCDS] when it is off.
     */
    public List<EntityTypes> getAvailableOpportunityDataSources() {
        final List<EntityTypes> opportunityDataSources = new ArrayList<>();
        if (opportunityDataSourceSamEnabled) {
            opportunityDataSources.add(EntityTypes.US_GOV_CON);
        }
        opportunityDataSources.add(EntityTypes.OCDS);
        return opportunityDataSources;
    }
}
