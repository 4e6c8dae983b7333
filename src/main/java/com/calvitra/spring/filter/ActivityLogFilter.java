/*
 * Tags each request with the client it came from, for the activity log and LLM usage records
 * (ActivityRequestSource reads the tag): requests to the MCP endpoint are MCP, all others are left
 * to the caller's credentials (web session or add-in token). It runs after Spring Security, so a
 * sign-in post never reaches it: the sign-in's success handler records the sign-in.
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

import org.springframework.web.filter.OncePerRequestFilter;

public class ActivityLogFilter extends OncePerRequestFilter {

    static final String MCP_PATH = "/mcp";

    /** VTFilterRegister hands in the context manager and the workspace activity service; neither is needed. */
    public ActivityLogFilter(ContextManager contextManager, WorkspaceActivityService workspaceActivityService) {
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (path.equals(MCP_PATH) || path.startsWith(MCP_PATH + "/")) {
            request.setAttribute(ActivityRequestSource.REQUEST_SOURCE_ATTRIBUTE, ActivitySourceType.MCP);
        }
        chain.doFilter(request, response);
    }
}
