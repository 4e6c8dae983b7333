/*
 * Keeps the CSRF token of a browser session in the HTTP session. The web app reads the token,
 * its header name (X-CSRF-TOKEN) and parameter name (_csrf) from the start-up information and
 * sends it with every changing request; add-in bearer calls, the actuator and the SAML assertion
 * consumer are exempt (see HttpBasicSecurityConfiguration). A sign-in replaces the token, so a
 * token obtained before the sign-in cannot be reused in the signed-in session.
 */
package com.calvitra.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;
import org.springframework.stereotype.Component;

@Component
public class CustomCsrfTokenRepository implements CsrfTokenRepository {

    static final String HEADER_NAME = "X-CSRF-TOKEN";
    static final String PARAMETER_NAME = "_csrf";

    private final HttpSessionCsrfTokenRepository delegate = new HttpSessionCsrfTokenRepository();

    public CustomCsrfTokenRepository() {
        delegate.setHeaderName(HEADER_NAME);
        delegate.setParameterName(PARAMETER_NAME);
    }

    @Override
    public CsrfToken generateToken(HttpServletRequest request) {
        return delegate.generateToken(request);
    }

    @Override
    public void saveToken(CsrfToken token, HttpServletRequest request, HttpServletResponse response) {
        delegate.saveToken(token, request, response);
    }

    @Override
    public CsrfToken loadToken(HttpServletRequest request) {
        return delegate.loadToken(request);
    }
}
