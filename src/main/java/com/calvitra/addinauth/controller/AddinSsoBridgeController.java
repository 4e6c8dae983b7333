/*
 * Lets the add-in sign in through SAML SSO by bridging a browser session to add-in tokens. start
 * sets a session marker and redirects to the SAML login, and complete must later be reached in
 * that same session. complete consumes the marker, then renders an HTML page carrying a JSON
 * payload typed as complete, no-account or failed, along with the scripts that deliver it to the
 * add-in. Without the marker, complete only redirects home, so it issues tokens only after a
 * bridge start.
 */
package com.calvitra.addinauth.controller;

import com.calvitra.addinauth.dto.AddinTokenResponse;
import com.calvitra.addinauth.service.AddinAuthService;
import com.calvitra.common.service.UserService;
import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;
import com.calvitra.spring.VTUserDetailsServiceImpl;
import com.calvitra.systemadmin.repository.WorkspaceRepository;
import com.calvitra.utils.AddInUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Bridges SSO sign-in for the add-in.
 *
 * <p>{@code /addin-sso/start} marks the session and redirects to the SAML login;
 * {@code /addin-sso/complete} returns the issued tokens to the add-in in an HTML page.
 */
@Slf4j
@RestController
public class AddinSsoBridgeController {

    private static final String HOME_REDIRECT = "/";

    /**
     * Every rendered payload carries exactly one of these values under the type key.
     */
    private static final String TYPE_COMPLETE = "VT_SSO_COMPLETE";
    private static final String TYPE_NO_ACCOUNT = "VT_SSO_NO_ACCOUNT";
    private static final String TYPE_FAILED = "VT_SSO_FAILED";

    /** Fallback title when failed payload has no {@code title}. */
    private static final String DEFAULT_FAILURE_TITLE = "Authentication Failed";
    /** Fallback description when failed payload has no {@code description}. */
    private static final String DEFAULT_FAILURE_DESCRIPTION = "Sign-in did not complete.";

    /**
     * The three placeholders are filled in order by renderHtml: the payload script tag, the
     * office.js script, then the bridge script tag.
     */
    private static final String BRIDGE_COMPLETE_HTML_TEMPLATE = """
        <!DOCTYPE html>
        <html lang="en">
        <head><title>CalviTra Sign In</title></head>
        <body>
        <p>You can close this window.</p>
        %s
        %s
        %s
        </body>
        </html>
        """;

    public static final String DESCRIPTION = "description";
    public static final String TITLE = "title";
    public static final String TYPE = "type";

    private final AddinAuthService addinAuthService;
    private final WorkspaceRepository workspaceRepository;
    private final UserService userService;
    private final VTUserDetailsServiceImpl vtUserDetailsServiceImpl;

    @Autowired
    public AddinSsoBridgeController(
        AddinAuthService addinAuthService,
        @Qualifier("SystemAdminWorkspaceRepository") WorkspaceRepository workspaceRepository,
        @Qualifier("CommonUserService") UserService userService,
        VTUserDetailsServiceImpl vtUserDetailsServiceImpl
    ) {
        this.addinAuthService = addinAuthService;
        this.workspaceRepository = workspaceRepository;
        this.userService = userService;
        this.vtUserDetailsServiceImpl = vtUserDetailsServiceImpl;
    }

    /** Marks the session, then redirects to the SAML login. */
    @GetMapping("/addin-sso/start")
    public ResponseEntity<Void> start(HttpServletRequest request) {
        // Creating the session if needed ensures the marker survives the SAML round trip on the
        // same session cookie.
        HttpSession session = request.getSession(true);
        session.setAttribute("vt-addin-sso-bridge", Boolean.TRUE);
        return ResponseEntity.status(HttpStatus.FOUND)
            .location(URI.create("/saml/login"))
            .build();
    }

    @GetMapping(value = "/addin-sso/complete", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> complete(
        HttpServletRequest request,
        @RequestParam(required = false, defaultValue = "false") boolean failed,
        @RequestParam(required = false) String data
    ) {
        // false avoids creating a new session just to check for the marker.
        HttpSession session = request.getSession(false);
        boolean marker = session != null
            && Boolean.TRUE.equals(session.getAttribute("vt-addin-sso-bridge"));
        if (session != null) {
            // The marker is removed before any other step, so each start allows one completion; a
            // reload of complete redirects home.
            session.removeAttribute("vt-addin-sso-bridge");
        }
        if (!marker) {
            return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(HOME_REDIRECT)).build();
        }

        // The failure page is checked before authentication, so it is shown even if a user is
        // signed in.
        if (failed) {
            return renderHtml(buildFailedPayload(data));
        }

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String username = authentication != null ? authentication.getName() : null;
        if (username == null) {
            return renderHtml(new JSONObject().put(TYPE, TYPE_NO_ACCOUNT));
        }

        try {
            // Users who are signed in through SAML but have no usable account get the no-account
            // page rather than tokens.
            if (!hasLicensedAccount(username)) {
                return renderHtml(new JSONObject().put(TYPE, TYPE_NO_ACCOUNT));
            }

            // Tokens are bound to this browser request's User-Agent and remote address, as in
            // password login.
            AddinTokenResponse tokens = addinAuthService.issueTokensForAuthenticatedUser(
                username,
                request.getHeader("User-Agent"),
                request.getRemoteAddr()
            );
            // The expiry instant is sent as its toString form next to the relative access-token
            // lifetime in seconds.
            JSONObject payload = new JSONObject()
                .put(TYPE, TYPE_COMPLETE)
                .put("accessToken", tokens.accessToken())
                .put("accessTokenExpiresInSeconds", tokens.accessTokenExpiresInSeconds())
                .put("refreshToken", tokens.refreshToken())
                .put("refreshTokenExpiresAt", tokens.refreshTokenExpiresAt().toString());
            return renderHtml(payload);
        } catch (Exception e) {
            log.warn("Add-in SSO bridge: failed to complete sign-in for user={}: {}", username, e.getMessage());
            return renderHtml(new JSONObject()
                .put(TYPE, TYPE_FAILED)
                .put(TITLE, DEFAULT_FAILURE_TITLE)
                .put(DESCRIPTION, DEFAULT_FAILURE_DESCRIPTION));
        }
    }

    /**
     * Three checks must all pass: at least one workspace, a default workspace id, and non-empty
     * authorities for the user loaded in that default workspace.
     */
    private boolean hasLicensedAccount(String username) throws SQLException {
        List<WorkspacesRecord> workspaces = workspaceRepository.getUserWorkspaces(username);
        if (workspaces.isEmpty()) {
            return false;
        }
        Integer workspaceId = userService.getDefaultWorkspaceId(username);
        if (workspaceId == null) {
            return false;
        }
        UserDetails user = vtUserDetailsServiceImpl.loadUserByNameAndWorkspace(username, workspaceId);
        return !user.getAuthorities().isEmpty();
    }

    /**
     * data is expected to be standard Base64 of a JSON object with optional title and description
     * keys, e.g. a JSON object holding only "title":"X" gives title X with the default
     * description.
     */
    private JSONObject buildFailedPayload(String data) {
        JSONObject payload = new JSONObject().put(TYPE, TYPE_FAILED);
        if (data == null) {
            return payload
                .put(TITLE, DEFAULT_FAILURE_TITLE)
                .put(DESCRIPTION, DEFAULT_FAILURE_DESCRIPTION);
        }
        try {
            String decoded = new String(
                Base64.getDecoder().decode(data),
                StandardCharsets.UTF_8
            );
            JSONObject decodedJson = new JSONObject(decoded);
            payload.put(TITLE, decodedJson.optString(TITLE, DEFAULT_FAILURE_TITLE));
            payload.put(DESCRIPTION, decodedJson.optString(DESCRIPTION, DEFAULT_FAILURE_DESCRIPTION));
        } catch (Exception e) {
            payload.put(TITLE, DEFAULT_FAILURE_TITLE);
            payload.put(DESCRIPTION, DEFAULT_FAILURE_DESCRIPTION);
        }
        return payload;
    }

    private ResponseEntity<String> renderHtml(JSONObject payload) {
        // The payload is serialized once and embedded through AddInUtils, and office.js sits
        // between it and the bridge script, following the template's placeholder order.
        return ResponseEntity.ok()
            .contentType(MediaType.TEXT_HTML)
            .body(BRIDGE_COMPLETE_HTML_TEMPLATE.formatted(
                AddInUtils.authPayloadScriptTag(payload.toString()),
                "<script src=\"https://appsforoffice.microsoft.com/lib/1.1/hosted/office.js\"></script>",
                AddInUtils.authBridgeScriptTag()));
    }
}
