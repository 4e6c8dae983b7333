/*
 * Applies a per-IP rate limit to POST requests on the client registration path and answers 429
 * when the caller's bucket is empty.
 */
package com.calvitra.mcp.config;

import com.calvitra.ratelimiting.McpClientRegistrationRateLimiter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@RequiredArgsConstructor
@ConditionalOnMcpEnabled
public class McpClientRegistrationRateLimitFilter extends OncePerRequestFilter {

    private static final String REGISTER_PATH = "/connect/register";

    private final McpClientRegistrationRateLimiter rateLimiter;

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // Filters only when the request URI equals the path exactly and the method is POST, in any
        // letter case; GET requests, OPTIONS preflights and all other paths skip the limiter.
        return !REGISTER_PATH.equals(request.getRequestURI())
                || !"POST".equalsIgnoreCase(request.getMethod());
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        String ip = rateLimiter.getIPFromRequest(request);
        // Each registration takes one token from the bucket of the IP the limiter derives. On
        // refusal the status is set to 429 with no body and the chain stops, so the registration
        // endpoint never runs.
        if (!rateLimiter.resolveBucket(ip).tryConsume(1L)) {
            response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
            return;
        }
        filterChain.doFilter(request, response);
    }
}
