/*
 * Sends the legacy SAML sign-in address (/saml/login, which the Office add-in's SSO bridge still
 * opens) to the SAML authentication request endpoint of the default registration.
 */
package com.calvitra.spring.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

public class RedirectFilter extends OncePerRequestFilter {

    static final String LEGACY_SAML_LOGIN = "/saml/login";
    static final String SAML_LOGIN = "/saml2/authenticate/default";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (LEGACY_SAML_LOGIN.equals(path)) {
            response.sendRedirect(request.getContextPath() + SAML_LOGIN);
            return;
        }
        chain.doFilter(request, response);
    }
}
