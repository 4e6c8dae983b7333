/*
 * Keeps signed-in users who have not accepted the acceptable-use policy in force away from the
 * /api/* endpoints: such a request is answered 403 with {"error":"AUP_NOT_ACCEPTED","aupVersion":...}.
 * Requests without a signed-in user pass on to the security chain, which decides about them.
 */
package com.calvitra.aup.filter;

import com.calvitra.aup.service.AupAcceptanceService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Carries no Spring stereotype annotation, so it filters requests only where it is built with the
 * service and added to a chain; OncePerRequestFilter keeps it to one pass per request.
 */
public class AupApiGateFilter extends OncePerRequestFilter {

    private final AupAcceptanceService aupAcceptanceService;

    public AupApiGateFilter(AupAcceptanceService aupAcceptanceService) {
        this.aupAcceptanceService = aupAcceptanceService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // The authentication comes from the current thread's security context, so this filter must
        // run after that context is filled; before then every request looks anonymous and passes.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The checks short-circuit, so the acceptance lookup runs only for a real signed-in user,
        // and it needs no database query when no policy is in force.
        if (authentication == null || !authentication.isAuthenticated()
                || authentication instanceof AnonymousAuthenticationToken
                || aupAcceptanceService.hasAcceptedCurrentVersion(authentication.getName())) {
            chain.doFilter(request, response);
            return;
        }
        // A blocked request never reaches the chain. Status, type and encoding are set before
        // getWriter because the servlet API ignores an encoding set after the writer is obtained.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        // The version written here is never empty, since hasAcceptedCurrentVersion already
        // returned true whenever no policy is in force.
        response.getWriter().write(new JSONObject()
                .put("error", "AUP_NOT_ACCEPTED")
                .put("aupVersion", aupAcceptanceService.getCurrentVersion())
                .toString());
    }
}
