/*
 * Authenticates requests that carry an add-in access token (Authorization: Bearer ...). A valid
 * token opens only the routes of BearerAllowedRoutes, each with its method and role, plus the
 * add-in auth API under /api/addin/auth/; any other route answers 403, and an unknown or expired
 * token 401. Requests without a bearer token pass on untouched to the session-based security.
 */
package com.calvitra.addinauth.security;

import com.calvitra.addinauth.service.AddinTokenService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

public class AddinBearerTokenFilter extends OncePerRequestFilter {

    /**
     * The prefix is matched case-insensitively, so a header such as "bearer abc" is also treated
     * as a bearer token. The token is whatever follows these seven characters, trimmed.
     */
    static final String BEARER_PREFIX = "Bearer ";
    static final String AUTH_API_PREFIX = "/api/addin/auth/";

    private final AddinTokenService tokenService;
    private final AntPathMatcher matcher = new AntPathMatcher();

    public AddinBearerTokenFilter(AddinTokenService tokenService) {
        this.tokenService = tokenService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        // A missing header, or one with another scheme such as Basic, leaves the request to the
        // later session-based filters without touching the response.
        if (header == null || !header.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            chain.doFilter(request, response);
            return;
        }
        // A header holding only the prefix yields a blank token, which resolveAccessToken rejects,
        // so the answer is 401.
        Optional<AddinTokenService.AccessToken> token =
                tokenService.resolveAccessToken(header.substring(BEARER_PREFIX.length()).trim());
        if (token.isEmpty()) {
            // The 401 comes before any route check, so an expired token is refused as 401 even on
            // an allowed route, and the chain does not continue.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid or expired token");
            return;
        }
        AddinTokenAuthentication authentication = new AddinTokenAuthentication(token.get().username(),
                token.get().clientOrigin(), token.get().authorities());
        // The route check runs before the context is set, so a forbidden request never reaches
        // later filters with this authentication.
        if (!isAllowed(request, authentication)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Not available to the add-in");
            return;
        }
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
        try {
            chain.doFilter(request, response);
        } finally {
            // The context is cleared in finally, so the token's authentication does not stay on
            // the worker thread after the request, even when the chain throws.
            SecurityContextHolder.clearContext();
        }
    }

    boolean isAllowed(HttpServletRequest request, AddinTokenAuthentication authentication) {
        // The path is taken relative to the context path: with context "/app", the URI
        // "/app/api/addin/auth/refresh" gives "/api/addin/auth/refresh".
        String path = request.getRequestURI().substring(request.getContextPath().length());
        // The add-in auth API is open to any valid token, whatever its method or roles.
        if (path.startsWith(AUTH_API_PREFIX)) {
            return true;
        }
        for (BearerAllowedRoutes.Route route : BearerAllowedRoutes.ROUTES) {
            // A route needs all three to match: the HTTP method, the Ant pattern and the authority
            // "ROLE_" plus the route's role. A route with role EDITOR, for example, needs
            // ROLE_EDITOR. The first match wins, and if nothing matches the filter answers 403.
            if (route.method().matches(request.getMethod()) && matcher.match(route.antPattern(), path)
                    && authentication.getAuthorities().stream()
                    .anyMatch(a -> a.getAuthority().equals("ROLE_" + route.role()))) {
                return true;
            }
        }
        return false;
    }
}
