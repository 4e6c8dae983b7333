/*
 * Marks every request whose path begins with /mcp/support by storing ActivitySourceType.MCP in the
 * activity.request.source request attribute, then continues the chain unchanged.
 */
package com.calvitra.mcp.config;

import com.calvitra.activitylog.enums.ActivitySourceType;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This filter is used for activity logging
 * It tags /mcp/support requests as MCP-source activity.
 */
@Component
@ConditionalOnMcpEnabled
public class McpSupportRequestSourceFilter extends OncePerRequestFilter {

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        String uri = request.getRequestURI();
        // A null URI is skipped. The check is a plain prefix test, so a path such as /mcp/supportx
        // is tagged as well.
        return uri == null || !uri.startsWith("/mcp/support");
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        // The attribute is set before the chain continues, so anything later in the same request
        // can read it.
        request.setAttribute("activity.request.source", ActivitySourceType.MCP);
        filterChain.doFilter(request, response);
    }

}
