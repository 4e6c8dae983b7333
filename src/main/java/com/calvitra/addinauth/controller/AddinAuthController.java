/*
 * Serves the add-in's token-based auth over JSON. It exposes the sign-in mode, password login,
 * token refresh and refresh-token logout, and a profile endpoint for callers already authenticated
 * by an add-in token. Token work is delegated to AddinAuthService, and the profile is assembled
 * from UserService, banner lookups and the autosave properties.
 */
package com.calvitra.addinauth.controller;

import com.calvitra.addinauth.config.AddinAutosaveProperties;
import com.calvitra.addinauth.dto.AddinAuthModeResponse;
import com.calvitra.addinauth.dto.AddinBannerInfo;
import com.calvitra.addinauth.dto.AddinMeResponse;
import com.calvitra.addinauth.dto.AddinRefreshRequest;
import com.calvitra.addinauth.dto.AddinSettingsInfo;
import com.calvitra.addinauth.dto.AddinTokenRequest;
import com.calvitra.addinauth.dto.AddinTokenResponse;
import com.calvitra.addinauth.dto.AddinWorkspaceInfo;
import com.calvitra.addinauth.exception.AddinAuthException;
import com.calvitra.addinauth.security.AddinTokenAuthentication;
import com.calvitra.addinauth.service.AddinAuthService;
import com.calvitra.common.service.UserService;
import com.calvitra.dto.BannerProperties;
import com.calvitra.systemadmin.repository.AuthenticationRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Token auth endpoints for the add-in client.
 */
@RestController
@RequestMapping(value = "/api/addin/auth", produces = MediaType.APPLICATION_JSON_VALUE)
public class AddinAuthController {

  private final AddinAuthService authService;
  private final UserService userService;
  private final AddinAutosaveProperties autosaveProperties;
  private final AuthenticationRepository authenticationRepository;

  @Autowired
  public AddinAuthController(
    AddinAuthService authService,
    @Qualifier("CommonUserService") UserService userService,
    AddinAutosaveProperties autosaveProperties,
    AuthenticationRepository authenticationRepository
  ) {
    this.authService = authService;
    this.userService = userService;
    this.autosaveProperties = autosaveProperties;
    this.authenticationRepository = authenticationRepository;
  }

  /**
   * Sign-in mode for the add-in client: whether the configured auth type is SSO.
   */
  @GetMapping("/mode")
  public ResponseEntity<AddinAuthModeResponse> mode() {
    // Reports only whether the configured authentication type is SSO, so the client can choose
    // between the password form and the SSO bridge.
    return ResponseEntity.ok(new AddinAuthModeResponse(authenticationRepository.getAuthType().getIsSso()));
  }

  @PostMapping("/token")
  public ResponseEntity<AddinTokenResponse> token(
    @Valid @RequestBody AddinTokenRequest request,
    HttpServletRequest httpRequest
  ) throws AddinAuthException {
    // The User-Agent header may be absent and so null; it is passed to login along with the direct
    // peer address, which is a proxy's address when the app runs behind one.
    String ua = httpRequest.getHeader("User-Agent");
    AddinTokenResponse response = authService.login(
      request.username(),
      request.password(),
      ua,
      httpRequest.getRemoteAddr()
    );
    return ResponseEntity.ok(response);
  }

  @PostMapping("/refresh")
  public ResponseEntity<AddinTokenResponse> refresh(@Valid @RequestBody AddinRefreshRequest request)
    throws AddinAuthException {
    // A failed refresh surfaces as AddinAuthException from the service rather than as a response
    // built here.
    AddinTokenResponse response = authService.refresh(request.refreshToken());
    return ResponseEntity.ok(response);
  }

  @PostMapping("/logout")
  public ResponseEntity<Void> logout(
    @RequestHeader(value = "Authorization", required = false) String authHeader,
    @RequestBody(required = false) AddinRefreshRequest body
  ) {
    // Only the refresh token in the body is revoked; with no body or no token the call still
    // returns 204, so repeated logouts look the same to the client.
    if (body != null && body.refreshToken() != null) {
      authService.logout(body.refreshToken());
    }
    return ResponseEntity.noContent().build();
  }

  @GetMapping("/me")
  public ResponseEntity<AddinMeResponse> me() {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    // Only add-in token authentication gets a profile; session logins or anonymous callers fall
    // through to 401.
    if (auth instanceof AddinTokenAuthentication addinAuth) {
      // The principal is expected to be the username string; another principal type would fail the
      // cast.
      String username = (String) addinAuth.getPrincipal();
      try {
        Integer currentWorkspaceId = userService.getDefaultWorkspaceId(username);
        List<AddinWorkspaceInfo> workspaces = userService.getUserWorkspaces(username).stream()
          .map(w -> {
            // Banner properties are looked up once per workspace, and a workspace with none gets a
            // null banner in the response.
            BannerProperties bp = userService.getBannerPropertiesOrNull(w.getWorkspaceId());
            AddinBannerInfo banner = bp != null
              ? new AddinBannerInfo(bp.getBackground(), bp.getColour(), bp.getEnabled(), bp.getMessage())
              : null;
            return new AddinWorkspaceInfo(w.getWorkspaceId(), w.getWorkspaceName(), w.isActive(), banner);
          })
          .toList();
        // Authorities are sent as their toString forms, and the autosave interval comes from
        // configuration rather than the user record.
        return ResponseEntity.ok(new AddinMeResponse(
          username,
          addinAuth.getClientOrigin().name(),
          addinAuth.getAuthorities().stream().map(Object::toString).toList(),
          currentWorkspaceId,
          workspaces,
          userService.isAddinAutosaveEnabled(username),
          new AddinSettingsInfo(autosaveProperties.getIntervalSeconds())));
      } catch (SQLException e) {
        // Any SQLException from the user-service calls becomes a bodiless 500; other exceptions
        // propagate.
        return ResponseEntity.status(500).build();
      }
    }
    return ResponseEntity.status(401).build();
  }
}
