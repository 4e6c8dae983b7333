/*
 * Chooses where a user lands after a SAML login, in a fixed order. First it records the arrival
 * host. Add-in bridge sessions and logins triggered by OAuth authorization then leave early.
 * Remaining users are routed by workspace membership and system role. Users with workspaces are
 * reloaded for their default workspace, get their context initialised and a licence expiry message
 * placed in the session, have login times updated, and are redirected by RedirectService.
 */
package com.calvitra.security.saml;

import com.calvitra.common.ContextManager;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.common.service.RedirectService;
import com.calvitra.common.service.UserService;
import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;
import com.calvitra.enums.Roles;
import com.calvitra.license.service.LicenseService;
import com.calvitra.service.PublicHostnameStore;
import com.calvitra.spring.VTUserDetailsServiceImpl;
import com.calvitra.systemadmin.repository.WorkspaceRepository;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.SystemUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Component;

/** Handles successful SAML logins and redirects the user accordingly. */
@Slf4j
@Component
public class ModernSAMLAuthenticationSuccessHandler
    extends SavedRequestAwareAuthenticationSuccessHandler {

  private final VTUserDetailsServiceImpl vtUserDetailsServiceImpl;
  private final LicenseService licenseService;

  @Qualifier("SystemAdminWorkspaceRepository")
  private final WorkspaceRepository workspaceRepository;

  private final UserRepository userRepository;

  @Qualifier("CommonUserService")
  private final UserService userService;

  private final RedirectService redirectService;

  private final PublicHostnameStore publicHostnameStore;
  /**
   * Every internal redirect here goes through this strategy rather than the superclass's.
   */
  private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

  /**
   * Reads the request saved in the HTTP session before login was forced.
   */
  private final RequestCache requestCache = new HttpSessionRequestCache();

  public ModernSAMLAuthenticationSuccessHandler(
      VTUserDetailsServiceImpl vtUserDetailsServiceImpl,
      LicenseService licenseService,
      WorkspaceRepository workspaceRepository,
      UserRepository userRepository,
      UserService userService,
      RedirectService redirectService,
      PublicHostnameStore publicHostnameStore) {
    this.vtUserDetailsServiceImpl = vtUserDetailsServiceImpl;
    this.licenseService = licenseService;
    this.workspaceRepository = workspaceRepository;
    this.userRepository = userRepository;
    this.userService = userService;
    this.redirectService = redirectService;
    this.publicHostnameStore = publicHostnameStore;
  }

  /**
   * Returns true if the current request originated from an OAuth authorization endpoint. Checks the
   * saved request to determine if this login was triggered by an OAuth authorization flow.
   */
  private boolean isOAuthAuthorizationLogin(HttpServletRequest request, HttpServletResponse response) {
    SavedRequest savedRequest = requestCache.getRequest(request, response);
    if (savedRequest == null) {
      return false;
    }
    String redirectUrl = savedRequest.getRedirectUrl();
    // This is a substring match, so "/oauth2/authorize" anywhere in the saved URL counts.
    return redirectUrl != null && redirectUrl.contains("/oauth2/authorize");
  }

  @Override
  public void onAuthenticationSuccess(
      HttpServletRequest request, HttpServletResponse response, Authentication authentication)
      throws IOException, ServletException {

    // Record the host this SAML login arrived on.
    publicHostnameStore.learnFromSamlLogin(request, authentication);

    // Sessions flagged for the add-in SSO bridge finish on the bridge completion page.
    if (isAddinSsoBridgeRequest(request)) {
      // Checked before the OAuth case, so a flagged bridge session always ends on the completion
      // page even if an authorization request was saved.
      redirectStrategy.sendRedirect(request, response, "/addin-sso/complete");
      return;
    }

    // SAML login triggered by an OAuth authorization request
    if (isOAuthAuthorizationLogin(request, response)) {
      log.info("SAML authentication completed for OAuth authorization request: {}",
          authentication.getName());
      // The superclass redirects back to the saved request, skipping login-time updates and all
      // workspace checks.
      super.onAuthenticationSuccess(request, response, authentication);
      return;
    }

    String username = authentication.getName();

    List<WorkspacesRecord> workspaces;
    try {
      // SQLException is wrapped because this override may only throw IOException or
      // ServletException.
      workspaces = workspaceRepository.getUserWorkspaces(username);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    // The role branches apply only to users without workspaces, and they are tried in order. A
    // user holding both SYSTEM_ADMIN and CUSTOMER_SUCCESS therefore takes the admin route. Roles
    // here come from the incoming authentication.
    if (workspaces.isEmpty()
        && (authentication.getAuthorities().stream()
            .anyMatch(a -> a.getAuthority().equals(Roles.SystemRoles.SYSTEM_ADMIN.getAuthority())))) {
      updateUserLoginTime(username);

      // In cloud mode admins go to the cloud admin page, otherwise RedirectService decides the
      // target.
      if (SystemUtils.isCloudMode()) {
        redirectStrategy.sendRedirect(request, response, "/#/cloud-admin");
      } else {
        redirectService.redirect(request, response);
      }
    } else if (workspaces.isEmpty()
        && (authentication.getAuthorities().stream()
            .anyMatch(a -> a.getAuthority().equals(Roles.SystemRoles.CUSTOMER_SUCCESS.getAuthority())))) {
      updateUserLoginTime(username);

      redirectStrategy.sendRedirect(request, response, "/#/cloud-usage");
    } else if (workspaces.isEmpty()
        && (authentication.getAuthorities().stream()
            .anyMatch(a -> a.getAuthority().equals(Roles.SystemRoles.FEATURE_FLAG.getAuthority())))) {
      updateUserLoginTime(username);

      redirectStrategy.sendRedirect(request, response, "/#/feature-flags");
    } else if (workspaces.isEmpty()) {
      // No workspace and none of the three roles means access is denied.
      accessDenied(request, response, username);
    } else {
      try {
        // From here authorities come from the user reloaded for the default workspace, not from
        // the incoming authentication.
        int workspaceId = userService.getDefaultWorkspaceId(username);

        UserDetails user =
            this.vtUserDetailsServiceImpl.loadUserByNameAndWorkspace(username, workspaceId);
        Set<String> authorities = AuthorityUtils.authorityListToSet(user.getAuthorities());

        ContextManager.initContext(username, workspaceId);

        long lastLogin = userRepository.getWebLastSignInTime(username);
        // Cloud mode checks the licence of this workspace, while other modes check the single
        // global licence.
        boolean showMessage = SystemUtils.isCloudMode()
            ? licenseService.showExpiryMessage(lastLogin, workspaceId)
            : licenseService.showExpiryMessage(lastLogin);
        if (showMessage) {
          String expiryMessage = SystemUtils.isCloudMode()
              ? licenseService.getExpiryMessage(workspaceId)
              : licenseService.getExpiryMessage();
          // getSession() creates a session if none exists, so the message is always stored under
          // "expiry-message".
          HttpSession session = request.getSession();
          session.setAttribute("expiry-message", expiryMessage);
        }

        // A user with a workspace but no authorities in it is still denied.
        if (authorities.isEmpty()) {
          accessDenied(request, response, username);
        } else {
          updateUserAndWorkspaceLoginTime(username, workspaceId);

          // The session authentication is set before the redirect, so the target page sees the
          // workspace-scoped user.
          vtUserDetailsServiceImpl.setAuthentication(request, response);

          redirectService.redirect(request, response);
        }
      } catch (Exception e) {
        // Any failure in this branch is logged and answered with a server error when no response
        // has been sent yet.
        log.error(CommonUtils.getStackTrace(e));
        if (!response.isCommitted()) {
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }
    }
  }

  /** True when the current session is flagged for the add-in SSO bridge flow. */
  private boolean isAddinSsoBridgeRequest(HttpServletRequest request) {
    // getSession(false) avoids creating a session just to test the flag.
    HttpSession session = request.getSession(false);
    if (session == null) return false;
    // A missing attribute or a non-Boolean value counts as false.
    return Boolean.TRUE.equals(session.getAttribute("vt-addin-sso-bridge"));
  }

  /**
   * Sends the user to the access-denied page with a JSON title, description and footer, encoded as
   * standard Base64 of its UTF-8 bytes. That alphabet can include '+', '/' and '='.
   */
  public void accessDenied(HttpServletRequest request, HttpServletResponse response, String username) {
    try {
      JSONObject adm = new JSONObject();
      adm.put("title", "You are not setup as an active CalviTra Docs user.");
      adm.put("description", "The user " + username + " is not an active CalviTra Docs user.");
      adm.put("footer", "Contact your internal CalviTra Docs administrator to request access.");

      redirectStrategy.sendRedirect(request, response, "/#/exception/access-denied/"
          + Base64.getEncoder().encodeToString(adm.toString().getBytes(StandardCharsets.UTF_8)));
    } catch (JSONException e) {
      // JSON errors are only logged and send no redirect, while redirect I/O errors are rethrown
      // unchecked.
      log.error(CommonUtils.getStackTrace(e));
    } catch (IOException e) {
      log.error(CommonUtils.getStackTrace(e));
      throw new RuntimeException(e);
    }
  }

  /**
   * Failures are logged and swallowed, so a login-time update can never stop the redirect.
   */
  public void updateUserAndWorkspaceLoginTime(String username, int defaultWorkspaceId) {
    try {
      userService.updateUserAndWorkspaceLoginTime(username, defaultWorkspaceId);
    } catch (Exception e) {
      log.error(CommonUtils.getStackTrace(e));
    }
  }

  public void updateUserLoginTime(String username) {
    try {
      userService.updateUserLoginTime(username);
    } catch (Exception e) {
      // Only the exception message is logged here, unlike the stack trace logged elsewhere.
      log.error(e.getMessage());
    }
  }
}
