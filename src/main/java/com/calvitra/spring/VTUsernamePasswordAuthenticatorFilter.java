/*
 * Spring Security login filter for username/password posts to the process*Login URLs. doFilter
 * first stops requests whose session SessionManager reports as expired (non-SSO workspaces only)
 * and turns firewall rejections into a 500. attemptAuthentication then applies the login
 * rate-limit buckets, checks credentials through AuthenticationService, loads the user's details
 * and stores an authenticated token in the session-backed security context.
 * isMcpAuthorizationInProgress is used both before and after authentication: for a type=mcp login
 * with a saved /oauth2/authorize request, the session is kept and the success handler redirects to
 * that saved request instead of using the normal handler.
 */
package com.calvitra.spring;

import com.calvitra.common.repository.UserRepository;
import com.calvitra.enums.Roles;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.login.service.AuthenticationService;
import com.calvitra.ratelimiting.LoginIpAddressBucketService;
import com.calvitra.ratelimiting.LoginUsernameBucketService;
import com.calvitra.ratelimiting.TooManyRequestsException;
import com.calvitra.session.SessionManager;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.usermanagement.UserManager;
import com.calvitra.workspace.AuthenticationType;

import io.github.bucket4j.Bucket;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.firewall.RequestRejectedException;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class VTUsernamePasswordAuthenticatorFilter extends UsernamePasswordAuthenticationFilter {
    /**
     * Exact path a saved request's redirect URL must have for a login to count as an MCP
     * authorization; a trailing slash or any other path does not match.
     */
    private static final String OAUTH2_AUTHORIZE_PATH = "/oauth2/authorize";

    /**
     * Reads the request saved in the HTTP session before login, so it is reachable only while that
     * session survives; this is why the MCP path skips session invalidation.
     */
    private final RequestCache requestCache = new HttpSessionRequestCache();
    private VTUserDetailsServiceImpl vtUserDetailsServiceImpl;
    private final UserManager userManager;
    private final IntercomService intercomService;
    private final UserRepository userRepository;
    private final LoginIpAddressBucketService loginIpAddressBucketService;
    private final LoginUsernameBucketService loginUsernameBucketService;
    private final AuthTypeUtils authTypeUtils;
    private final AuthenticationService authenticationService;

    @Autowired
    public VTUsernamePasswordAuthenticatorFilter(VTUserDetailsServiceImpl vtUserDetailsServiceImpl,
                                                 UserManager userManager,
                                                 IntercomService intercomService,
                                                 UserRepository userRepository,
                                                 LoginIpAddressBucketService loginIpAddressBucketService,
                                                 LoginUsernameBucketService loginUsernameBucketService,
                                                 UsernamePasswordResultHandler.UsernamePasswordSuccessResultHandler usernamePasswordSuccessResultHandler,
                                                 UsernamePasswordResultHandler.UsernamePasswordFailureResultHandler usernamePasswordFailureResultHandler,
                                                 AuthTypeUtils authTypeUtils,
                                                 AuthenticationService authenticationService) {
        super();
        this.vtUserDetailsServiceImpl = vtUserDetailsServiceImpl;
        this.userManager = userManager;
        this.intercomService = intercomService;
        this.userRepository = userRepository;
        this.loginIpAddressBucketService = loginIpAddressBucketService;
        this.loginUsernameBucketService = loginUsernameBucketService;
        this.authTypeUtils = authTypeUtils;
        this.authenticationService = authenticationService;

        // MCP path: let the saved-request (/oauth2/authorize) win the redirect.
        SavedRequestAwareAuthenticationSuccessHandler mcpSuccessHandler =
                new SavedRequestAwareAuthenticationSuccessHandler();
        // The handler is chosen per request at success time, after attemptAuthentication has
        // returned; the MCP check still finds the saved request because that path never
        // invalidated the session.
        setAuthenticationSuccessHandler((request, response, authentication) -> {
            if (isMcpAuthorizationInProgress(request, response)) {
                mcpSuccessHandler.onAuthenticationSuccess(request, response, authentication);
            } else {
                usernamePasswordSuccessResultHandler.onAuthenticationSuccess(request, response, authentication);
            }
        });
        setAuthenticationFailureHandler(usernamePasswordFailureResultHandler);
        // Ant-style pattern in which * matches within one path segment, so any
        // /login/process...Login path triggers attemptAuthentication and every other request
        // passes straight down the chain.
        setFilterProcessesUrl("/login/process*Login");
    }

    @Override
    @Autowired
    public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
        super.setAuthenticationManager(authenticationManager);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        AuthenticationType authType = authTypeUtils.getAuthType();

        // SSO workspaces skip the expired-session check. For other workspaces an expired session
        // ends processing here without calling the parent or the chain, so no authentication is
        // attempted and nothing downstream runs.
        if (!authType.getIsSso()) {
            if (SessionManager.isSessionExpired(request, response)) {
                log.info("Bailing after hitting expired session");
                return;
            }
        }
        try {
            super.doFilter(req, res, chain);
        } catch (RequestRejectedException e) {
            // A request that the firewall rejects during the parent's processing is logged and
            // answered with a 500 instead of propagating.
            response = (HttpServletResponse) res;
            log.warn(e.getMessage());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        String username = request.getParameter("username").trim();

        final Bucket usernameBucket = loginUsernameBucketService.resolveBucket(username.toLowerCase());
        final String ip = loginIpAddressBucketService.getIPFromRequest(request);
        final Bucket ipBucket = loginIpAddressBucketService.resolveBucket(ip);
        // Both buckets are only read here and no token is consumed. A login is refused as soon as
        // either the lower-cased username or the client IP has no tokens left, before any
        // credential check.
        if (usernameBucket.getAvailableTokens() <= 0 || ipBucket.getAvailableTokens() <= 0) {
            throw new TooManyRequestsException("Too many requests");
        }

        final String password = request.getParameter("password");

        // Non-MCP logins discard the old session before authenticating, so no pre-login session
        // state carries over. MCP logins keep it because the saved /oauth2/authorize request lives
        // there.
        if (!isMcpAuthorizationInProgress(request, response)) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
        }

        if (username.trim().isEmpty())
            throw new BadCredentialsException("");

        try {
            // Stays -1 when the workspace lookup throws, and authenticateUser is still called with
            // that value.
            int workspaceId = -1;
            try {
                workspaceId = userManager.getUserWorkspaceId(username);
            } catch (UserManagementException ex) {
                // ignore
            }
            final UserManager.AuthenticationStatus result = authenticationService.authenticateUser(workspaceId, username, password);
            // Each listed non-success status throws its own exception, and any other status falls
            // through as a successful check. The BadCredentialsException thrown here is not one of
            // the caught types below, so it propagates unchanged.
            if (result.equals(UserManager.AuthenticationStatus.FAILED)) {
                throw new BadCredentialsException(username);
            }
            if (result.equals(UserManager.AuthenticationStatus.ONE_TIME_PASSWORD)) {
                throw new UsernameAuthenticationException.OneTimePasswordException(username);
            }
            if (result.equals(UserManager.AuthenticationStatus.PASSWORD_EXPIRED)) {
                throw new UsernameAuthenticationException.PasswordExpiredException(username);
            }
            // use the username with the capitalisation stored in the repository
            final String usernameForCaseSensitiveResult = userRepository.getUsernameWithCorrectCase(username);
            // From here on the stored capitalisation is used: a login typed in upper case ends up
            // with the repository's casing in the token principal and the Intercom event.
            username = usernameForCaseSensitiveResult;
        } catch (UserManagementException | SQLException e) {
            // DB/user management failures are reported as bad credentials.
            throw new BadCredentialsException(username);
        }

        // Loaded with the corrected-case name. An expired account is reported as an expired
        // licence, not as bad credentials.
        final UserDetails user = vtUserDetailsServiceImpl.loadUserByNameAndWorkspace(username);
        if (!user.isAccountNonExpired()) {
            throw new UsernameAuthenticationException.LicenseExpiredException(username);
        }
        // The three-argument constructor marks the token authenticated; the submitted password is
        // kept as its credentials and the authorities come from the loaded user.
        AbstractAuthenticationToken auth = new UsernamePasswordAuthenticationToken(
                username, password, user.getAuthorities());

        Map<String, Object> details = new LinkedHashMap<>();
        // Stores the X-Forwarded-For header exactly as received, which may be null or a
        // comma-separated chain; it is separate from the IP resolved for rate limiting.
        details.put("ipaddress", request.getHeader("x-forwarded-for"));
        auth.setDetails(details);
        // do not track "system admin" user
        if (!isOnlySystemAdminUser(auth.getAuthorities())) {
            intercomService.sendUserEvent(username, IntercomEvents.LOG.toString(), new Date());
        }
        final SecurityContextHolderStrategy securityContextStrategy = SecurityContextHolder.getContextHolderStrategy();
        final SecurityContext context = securityContextStrategy.getContext();
        context.setAuthentication(auth);
        // Saved to the session explicitly so that later requests restore this login. The parent
        // filter then passes the returned token to the success handler.
        SecurityContextRepository securityContextRepository = new HttpSessionSecurityContextRepository();
        securityContextRepository.saveContext(context, request, response);

        return auth;
    }

    /* True when the login was posted with type=mcp and the saved request targets the
     * OAuth2 authorize endpoint.
     */
    private boolean isMcpAuthorizationInProgress(HttpServletRequest request, HttpServletResponse response) {
        // type is compared case-insensitively, so MCP and mcp both qualify; for any other value
        // the saved request is never consulted.
        String type = request.getParameter("type");
        if (!"mcp".equalsIgnoreCase(type)) {
            return false;
        }

        SavedRequest savedRequest = requestCache.getRequest(request, response);
        if (savedRequest == null || savedRequest.getRedirectUrl() == null) {
            return false;
        }
        try {
            // Only the path is compared: a redirect URL whose path is /oauth2/authorize matches
            // whatever its host or query string, while /oauth2/authorize/ does not. A malformed
            // URL makes URI.create throw and counts as no MCP flow.
            String path = URI.create(savedRequest.getRedirectUrl()).getPath();
            return OAUTH2_AUTHORIZE_PATH.equals(path);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private boolean isOnlySystemAdminUser(Collection<GrantedAuthority> authorities) {
        // True only for exactly one authority equal to SYSTEM_ADMIN. A system admin who also holds
        // another role, or an empty collection, yields false and is tracked.
        if (authorities.size() == 1) {
            GrantedAuthority authority = authorities.stream().findFirst().get();
            return Roles.SystemRoles.SYSTEM_ADMIN.getAuthority().equals(authority.getAuthority());
        }
        return false;
    }
}
