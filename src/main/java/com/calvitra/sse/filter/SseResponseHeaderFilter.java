/*
 * Sets the headers streaming responses need so no cache or proxy holds events back: no caching,
 * no proxy buffering (X-Accel-Buffering: no) and a kept-alive connection. Registered on the
 * streaming endpoints by VTFilterRegister.
 */
package com.calvitra.sse.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

public class SseResponseHeaderFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        response.setHeader("Cache-Control", "no-cache, no-transform");
        response.setHeader("X-Accel-Buffering", "no");
        response.setHeader("Connection", "keep-alive");
        chain.doFilter(request, response);
    }
}
