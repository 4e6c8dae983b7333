/*
 * Sends the legacy SAML sign-in address (/saml/login, which the Office add-in's SSO bridge still
 * opens) to the SAML authentication request endpoint of the default registration, and the SSO
 * test address (/saml/test-sso, which SamlTestController hands the web app) to the test sign-on
 * path that SamlTestSetupFilter answers.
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
    static final String LEGACY_SAML_TEST_SSO = "/saml/test-sso";
    static final String SAML_TEST_SSO = "/login/saml2/test-sso/default";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (LEGACY_SAML_LOGIN.equals(path)) {
            response.sendRedirect(request.getContextPath() + SAML_LOGIN);
            return;
        }
        if (LEGACY_SAML_TEST_SSO.equals(path)) {
            response.sendRedirect(request.getContextPath() + SAML_TEST_SSO);
            return;
        }
        chain.doFilter(request, response);
    }
}
