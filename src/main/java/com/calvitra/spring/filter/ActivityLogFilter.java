/*
 * Tags each request with the client it came from, for the activity log and LLM usage records
 * (ActivityRequestSource reads the tag): requests to the MCP endpoint are MCP, all others are left
 * to the caller's credentials (web session or add-in token). After a successful username/password
 * sign-in it records the sign-in in the workspace activity log.
 */
package com.calvitra.spring.filter;

import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.common.ContextManager;
import com.calvitra.common.service.WorkspaceActivityService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
public class ActivityLogFilter extends OncePerRequestFilter {

    static final String MCP_PATH = "/mcp";
    static final String SIGN_IN_PATH_PREFIX = "/login/process";

    private final ContextManager contextManager;
    private final WorkspaceActivityService workspaceActivityService;

    public ActivityLogFilter(ContextManager contextManager, WorkspaceActivityService workspaceActivityService) {
        this.contextManager = contextManager;
        this.workspaceActivityService = workspaceActivityService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (path.equals(MCP_PATH) || path.startsWith(MCP_PATH + "/")) {
            request.setAttribute(ActivityRequestSource.REQUEST_SOURCE_ATTRIBUTE, ActivitySourceType.MCP);
        }
        chain.doFilter(request, response);
        if ("POST".equals(request.getMethod()) && path.startsWith(SIGN_IN_PATH_PREFIX) && path.endsWith("Login")) {
            logSignIn();
        }
    }

    private void logSignIn() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()
                || authentication instanceof AnonymousAuthenticationToken) {
            return;
        }
        try {
            contextManager.initializeDefaultContext(authentication.getName());
            workspaceActivityService.logSignIn();
        } catch (Exception e) {
            log.warn("Could not record the sign-in of {}: {}", authentication.getName(), e.getMessage());
        } finally {
            contextManager.destroyContext();
        }
    }
}
