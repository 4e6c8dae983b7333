/*
 * Sets up the request context (ContextManager) of every request: the signed-in user, the user's
 * current (default) workspace, a request id and the request URI and parameters for error
 * reports. A request on a session that was expired from the server side is answered by
 * SessionManager and goes no further. An upload whose declared size is over the configured
 * spring.servlet.multipart.max-file-size is refused with 413 before its body is read. The
 * context is cleared when the request ends, so pooled threads never carry it over.
 */
package com.calvitra.spring.filter;

import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.session.SessionManager;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.unit.DataSize;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
public class ContextFilter extends OncePerRequestFilter {

    private final ContextManager contextManager;
    private final SessionManager sessionManager;
    private final long maxFileSizeBytes;

    public ContextFilter(ContextManager contextManager, SessionManager sessionManager, String maxFileSize) {
        this.contextManager = contextManager;
        this.sessionManager = sessionManager;
        this.maxFileSizeBytes = DataSize.parse(maxFileSize.trim()).toBytes();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (sessionManager.sessionExpired(request, response)) {
            return;
        }
        if (isMultipart(request) && request.getContentLengthLong() > maxFileSizeBytes) {
            response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
                    "The upload is larger than the allowed " + DataSize.ofBytes(maxFileSizeBytes).toMegabytes() + " MB");
            return;
        }
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication != null && authentication.isAuthenticated()
                    && !(authentication instanceof AnonymousAuthenticationToken)) {
                Context context = contextManager.initializeDefaultContext(authentication.getName());
                context.setRequestURI(request.getRequestURI());
                context.setRequestParams(request.getQueryString());
            } else {
                ContextManager.clearContext();
            }
            chain.doFilter(request, response);
        } finally {
            contextManager.destroyContext();
        }
    }

    private static boolean isMultipart(HttpServletRequest request) {
        String contentType = request.getContentType();
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }
}
