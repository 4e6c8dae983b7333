/*
 * Stamps every response that belongs to an existing session with its projected expiry time and the
 * server's current time, then passes the request down the chain. Both headers hold epoch
 * milliseconds taken from one clock reading.
 */
package com.calvitra.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

public class SessionExpiryHeaderFilter extends OncePerRequestFilter {

    public static final String EXPIRES_AT_HEADER = "X-Session-Expires-At";
    public static final String SERVER_TIME_HEADER = "X-Server-Time";

    private static final long MILLIS_PER_SECOND = 1000L;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        // Passing false means no session is created here, so requests without a session get
        // neither header.
        HttpSession session = request.getSession(false);
        if (session != null) {
            long now = System.currentTimeMillis();
            // The interval is in seconds; for example, 1800 s gives now + 1,800,000 ms.
            long expiresAt = now + (session.getMaxInactiveInterval() * MILLIS_PER_SECOND);
            response.setHeader(EXPIRES_AT_HEADER, Long.toString(expiresAt));
            response.setHeader(SERVER_TIME_HEADER, Long.toString(now));
        }

        filterChain.doFilter(request, response);
    }

    /**
     * Returning false makes the filter also run on async dispatches, so those responses carry the
     * headers too.
     */
    @Override
    protected boolean shouldNotFilterAsyncDispatch() {
        return false;
    }
}
