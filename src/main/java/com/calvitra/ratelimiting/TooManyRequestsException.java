/*
 * A sign-in refused because the caller's rate-limit bucket is empty; raised as an
 * AuthenticationException so the login failure handling reports it.
 */
package com.calvitra.ratelimiting;

import org.springframework.security.core.AuthenticationException;

public class TooManyRequestsException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public TooManyRequestsException(String message) {
        super(message);
    }
}
