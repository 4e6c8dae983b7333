/*
 * What the browser gets after a username/password sign-in (POST /login/process*Login).
 * On success the request context is set to the user's default workspace, the session's
 * authentication is re-issued with that workspace's roles, the sign-in times and the sign-in
 * itself (WorkspaceActivityService.logSignIn) are recorded, a licence expiry warning is put in
 * the session ("expiry-message") when one is due, and the browser is sent to the start page.
 * On failure the browser is sent back to the sign-in page with the reason as the error
 * parameter. Ajax callers (X-Requested-With set) get no redirect: 200 with the start page URL,
 * or 401 (429 when rate-limited) with the reason.
 */
package com.calvitra.spring;

import com.calvitra.common.ContextManager;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.common.service.RedirectService;
import com.calvitra.common.service.UserService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.license.service.LicenseService;
import com.calvitra.service.PublicHostnameStore;
import com.calvitra.ratelimiting.LoginIpAddressBucketService;
import com.calvitra.ratelimiting.LoginUsernameBucketService;
import com.calvitra.ratelimiting.TooManyRequestsException;
import com.calvitra.utils.SystemUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * Holder for the constants and helpers shared by the two nested handlers; the private constructor
 * keeps it from being instantiated.
 */
public final class UsernamePasswordResultHandler {

    /**
     * The query is appended after the hash route, so in "/#/login?error=BAD_CREDENTIALS" the error
     * code is part of the fragment: the browser keeps it, and the web app reads it instead of the
     * server.
     */
    static final String LOGIN_PAGE = "/#/login";
    static final String EXPIRY_MESSAGE_ATTRIBUTE = "expiry-message";
    static final String BAD_CREDENTIALS = "BAD_CREDENTIALS";
    static final String TOO_MANY_REQUESTS = "TOO_MANY_REQUESTS";

    private UsernamePasswordResultHandler() {
    }

    /**
     * Any value of the header counts, even an empty one; only its absence means a plain browser
     * navigation.
     */
    static boolean isAjax(HttpServletRequest request) {
        return request.getHeader("X-Requested-With") != null;
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added in front of a quote is not
     * doubled again; for example, field "error" with value a"b gives {"error":"a\"b"}. The field
     * name is written as given.
     */
    static void writeJson(HttpServletResponse response, int status, String field, String value) throws IOException {
        response.setStatus(status);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write("{\"" + field + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    @Slf4j
    @Component
    public static class UsernamePasswordSuccessResultHandler implements AuthenticationSuccessHandler {

        private final UserService userService;
        private final UserRepository userRepository;
        private final LicenseService licenseService;
        private final RedirectService redirectService;
        private final VTUserDetailsServiceImpl vtUserDetailsService;
        private final PublicHostnameStore publicHostnameStore;
        private final WorkspaceActivityService workspaceActivityService;

        public UsernamePasswordSuccessResultHandler(@Qualifier("CommonUserService") UserService userService,
                                                    @Qualifier("CommonUserRepository") UserRepository userRepository,
                                                    LicenseService licenseService,
                                                    RedirectService redirectService,
                                                    VTUserDetailsServiceImpl vtUserDetailsService,
                                                    PublicHostnameStore publicHostnameStore,
                                                    WorkspaceActivityService workspaceActivityService) {
            this.userService = userService;
            this.userRepository = userRepository;
            this.licenseService = licenseService;
            this.redirectService = redirectService;
            this.vtUserDetailsService = vtUserDetailsService;
            this.publicHostnameStore = publicHostnameStore;
            this.workspaceActivityService = workspaceActivityService;
        }

        /**
         * Order matters here: the default workspace and the previous sign-in time are read first,
         * then the request context is set, and only then are the session's authentication and
         * sign-in records written.
         */
        @Override
        public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                            Authentication authentication) throws IOException {
            String username = authentication.getName();
            publicHostnameStore.learnFromPasswordLogin(request, authentication);
            try {
                Integer workspaceId = userService.getDefaultWorkspaceId(username);
                // Read before the login time is updated below, so the expiry check sees the
                // previous sign-in and not this one.
                long lastLogin = userRepository.getWebLastSignInTime(username);
                // Must come before setAuthentication, which takes the username and workspace from
                // ContextManager.getContext() and does nothing when there is no context.
                ContextManager.initContext(username, workspaceId);
                if (workspaceId != null) {
                    // The default may have moved to another workspace the user can still use.
                    userRepository.setDefaultWorkspace(workspaceId, username);
                    // Rebuilds the session authentication for the context's workspace with
                    // loadUserByNameAndWorkspace, so the roles are those held in that workspace.
                    vtUserDetailsService.setAuthentication(request, response);
                    userService.updateUserAndWorkspaceLoginTime(username, workspaceId);
                    workspaceActivityService.logSignIn();
                } else {
                    // With no default workspace there are no workspace roles to re-issue and no
                    // workspace activity, so only the user's own sign-in time is recorded.
                    userService.updateUserLoginTime(username);
                }
                showExpiryMessage(request, lastLogin, workspaceId);
            } catch (Exception e) {
                log.error("Could not complete the sign-in of {}: {}", username, e.getMessage(), e);
            }
            if (isAjax(request)) {
                // The URL is prefixed with the context path, as the redirect route does. For
                // example, context path "/app" and URL "/#/home" give {"redirect":"/app/#/home"}.
                writeJson(response, HttpServletResponse.SC_OK, "redirect", request.getContextPath() + redirectService.getUrl());
            } else {
                redirectService.redirect(request, response);
            }
        }

        /**
         * In cloud mode licences belong to workspaces, so without a workspace there is nothing to
         * check. On-prem the installation-wide variants are used and the workspace is ignored.
         * Exceptions go to the caller's catch.
         */
        private void showExpiryMessage(HttpServletRequest request, long lastLogin, Integer workspaceId) throws Exception {
            boolean cloud = SystemUtils.isCloudMode();
            if (cloud && workspaceId == null) {
                return;
            }
            boolean show = cloud ? licenseService.showExpiryMessage(lastLogin, workspaceId) : licenseService.showExpiryMessage(lastLogin);
            if (show) {
                String message = cloud ? licenseService.getExpiryMessage(workspaceId) : licenseService.getExpiryMessage();
                request.getSession().setAttribute(EXPIRY_MESSAGE_ATTRIBUTE, message);
            }
        }
    }

    @Slf4j
    @Component
    public static class UsernamePasswordFailureResultHandler implements AuthenticationFailureHandler {

        private final LoginUsernameBucketService loginUsernameBucketService;
        private final LoginIpAddressBucketService loginIpAddressBucketService;

        public UsernamePasswordFailureResultHandler(LoginUsernameBucketService loginUsernameBucketService,
                                                    LoginIpAddressBucketService loginIpAddressBucketService) {
            this.loginUsernameBucketService = loginUsernameBucketService;
            this.loginIpAddressBucketService = loginIpAddressBucketService;
        }

        @Override
        public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                            AuthenticationException exception) throws IOException {
            // The code is worked out once and used for the log, the JSON body and the redirect
            // parameter.
            String code = errorCode(exception);
            // A refusal for being over the rate limit consumes no further tokens, so being blocked
            // does not lengthen the block.
            if (!(exception instanceof TooManyRequestsException)) {
                String username = request.getParameter("username");
                if (username != null) {
                    // Trimming and lowercasing make " Alice" and "alice" share one bucket. The
                    // result of tryConsume is not used here: the token only records the failure.
                    loginUsernameBucketService.resolveBucket(username.trim().toLowerCase()).tryConsume(1);
                }
                // The client address is charged even when the username parameter is missing.
                loginIpAddressBucketService.resolveBucket(loginIpAddressBucketService.getIPFromRequest(request)).tryConsume(1);
            }
            log.info("Sign-in refused ({}) for {}", code, exception.getMessage());
            if (isAjax(request)) {
                // Only a rate-limit refusal gives 429; every other cause gives 401.
                int status = exception instanceof TooManyRequestsException ? 429 : HttpServletResponse.SC_UNAUTHORIZED;
                writeJson(response, status, "error", code);
            } else {
                response.sendRedirect(request.getContextPath() + LOGIN_PAGE + "?error=" + code);
            }
        }

        /**
         * UsernameAuthenticationException carries its own code and is checked first. Every other
         * exception type becomes BAD_CREDENTIALS, so the response does not say whether the user or
         * the password was wrong.
         */
        static String errorCode(AuthenticationException exception) {
            if (exception instanceof UsernameAuthenticationException refused) {
                return refused.getErrorCode();
            }
            if (exception instanceof TooManyRequestsException) {
                return TOO_MANY_REQUESTS;
            }
            return BAD_CREDENTIALS;
        }
    }
}
