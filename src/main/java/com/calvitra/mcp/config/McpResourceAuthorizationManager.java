/*
 * Decides access to protected MCP requests: an authenticated caller is allowed only when its
 * authorities include both the vtmcp scope authority and at least one role. For example, a token
 * granting SCOPE_vtmcp but no ROLE_ entry is denied, as is a missing or unauthenticated
 * authentication.
 */
package com.calvitra.mcp.config;

import java.util.function.Supplier;

import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnMcpEnabled
public class McpResourceAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {
    @Override
    public AuthorizationDecision authorize(Supplier<? extends Authentication> authentication, RequestAuthorizationContext context) {
        Authentication auth = authentication.get();
        if (auth == null || !auth.isAuthenticated()) {
            return new AuthorizationDecision(false);
        }
        // The scope authority must equal SCOPE_vtmcp exactly, while any authority starting with
        // ROLE_ satisfies the role check.
        boolean hasMcpScope = auth.getAuthorities().stream()
                .anyMatch(a -> a.getAuthority().equals("SCOPE_" + McpResourceServerConfig.VTMCP_SCOPE));
        boolean hasVtRole = auth.getAuthorities().stream()
                .anyMatch(a -> a.getAuthority().startsWith("ROLE_"));
        boolean granted = hasMcpScope && hasVtRole;
        return new AuthorizationDecision(granted);
    }
}
