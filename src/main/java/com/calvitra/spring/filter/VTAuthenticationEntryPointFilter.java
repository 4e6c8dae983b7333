/*
 * Decides what a request without a valid sign-in gets. Calls from scripts (X-Requested-With, or
 * under /api/) get 401; a signed-in caller who lacks access gets 403. A browser is sent to set-up
 * when an on-prem installation has no licence yet, to the SAML sign-in when the installation
 * uses SSO (rate-limited per client address, 429 beyond the limit), and to the sign-in page
 * otherwise.
 */
package com.calvitra.spring.filter;

import com.calvitra.common.SecurityContextHolderService;
import com.calvitra.license.repository.OnPremiseLicenseRepository;
import com.calvitra.ratelimiting.SSOBucketService;
import com.calvitra.spring.AuthTypeUtils;
import com.calvitra.workspace.AuthenticationType;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

public class VTAuthenticationEntryPointFilter implements AuthenticationEntryPoint {

    static final String SAML_LOGIN = "/saml2/authenticate/default";
    static final String SETUP_PAGE = "/#/setup";

    private final LoginUrlAuthenticationEntryPoint vtLogin;
    private final AuthTypeUtils authTypeUtils;
    private final SSOBucketService ssoBucketService;
    /**
     * Gives the current authentication, used to tell a signed-in caller without access apart from
     * one who is not signed in.
     */
    private final SecurityContextHolderService securityContextHolderService;
    /** Null in cloud mode, where licences belong to workspaces. */
    private final OnPremiseLicenseRepository onPremiseLicenseRepository;

    public VTAuthenticationEntryPointFilter(LoginUrlAuthenticationEntryPoint vtLogin, AuthTypeUtils authTypeUtils,
                                            SSOBucketService ssoBucketService,
                                            SecurityContextHolderService securityContextHolderService,
                                            OnPremiseLicenseRepository onPremiseLicenseRepository) {
        this.vtLogin = vtLogin;
        this.authTypeUtils = authTypeUtils;
        this.ssoBucketService = ssoBucketService;
        this.securityContextHolderService = securityContextHolderService;
        this.onPremiseLicenseRepository = onPremiseLicenseRepository;
    }

    /**
     * The checks run in order, and the first match answers the request.
     */
    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authException) throws IOException, ServletException {
        Authentication authentication = securityContextHolderService.getAuthentication();
        // Checked before the script test, so a signed-in caller gets 403 even from a script or
        // under /api/, never 401.
        if (authentication != null && authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (isScriptCall(request)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // Only on-prem, where the repository is present. As long as no licence row exists, every
        // browser is sent to set-up rather than to any sign-in.
        if (onPremiseLicenseRepository != null && onPremiseLicenseRepository.getAllLicenses().isEmpty()) {
            response.sendRedirect(request.getContextPath() + SETUP_PAGE);
            return;
        }
        AuthenticationType authType = authTypeUtils.getAuthType();
        if (authType != null && authType.getIsSso()) {
            String ip = ssoBucketService.getIPFromRequest(request);
            // Each redirect to SSO costs one token for the client address. Once the bucket is
            // empty, the caller gets 429 and no redirect until it refills.
            if (!ssoBucketService.resolveBucket(ip).tryConsume(1)) {
                response.sendError(429);
                return;
            }
            response.sendRedirect(request.getContextPath() + SAML_LOGIN);
            return;
        }
        // Neither set-up nor SSO applies, so the configured sign-in page entry point answers.
        vtLogin.commence(request, response, authException);
    }

    private static boolean isScriptCall(HttpServletRequest request) {
        // The context path is removed first. "/app/api/x" under context "/app" becomes "/api/x"
        // and matches, while "/api" alone does not match.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return request.getHeader("X-Requested-With") != null || path.startsWith("/api/");
    }
}
