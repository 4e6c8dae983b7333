/*
 * The SAML assertion consumer at /saml/SSO (the ACS location CustomRelyingPartyRegistrationResolver
 * publishes). A response to an SSO settings test (registration "test", started by
 * SamlTestSetupFilter) does not sign anyone in: the filter records the successful result in the
 * session for SamlTestController's status poll, drops the temporary registration and answers with
 * a page that closes the test window. Every other response signs the user in as usual.
 */
package com.calvitra.security.saml;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2WebSsoAuthenticationFilter;
import org.springframework.security.web.authentication.AuthenticationConverter;

public class CustomSaml2WebSsoAuthenticationFilter extends Saml2WebSsoAuthenticationFilter {

    /**
     * Passed to the superclass as the only request path this filter handles, and public so other
     * code can refer to it.
     */
    public static final String ASSERTION_CONSUMER_PATH = "/saml/SSO";
    /**
     * Its presence in the session marks a running settings test; the value must stay the same as
     * ModernSAMLAuthenticationFailureHandler.TEST_SESSION_ATTRIBUTE, because both classes test for
     * it.
     */
    static final String TEST_SESSION_ATTRIBUTE = "saml_test_config";
    /**
     * Holds the map built on success, with the SamlTestController.SUCCESS key set to true and the
     * signed-in name under "username".
     */
    static final String TEST_RESULT_ATTRIBUTE = "saml_test_result";

    private final ModernSAMLRegistrationRepository registrationRepository;

    public CustomSaml2WebSsoAuthenticationFilter(AuthenticationConverter authenticationConverter,
                                                 ModernSAMLRegistrationRepository registrationRepository) {
        super(authenticationConverter, ASSERTION_CONSUMER_PATH);
        this.registrationRepository = registrationRepository;
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response,
                                            FilterChain chain, Authentication authResult)
            throws IOException, ServletException {
        // getSession(false) never creates a session, so a request that has no session is handled
        // as a normal sign-in.
        HttpSession session = request.getSession(false);
        if (!isTest(session)) {
            super.successfulAuthentication(request, response, chain, authResult);
            return;
        }
        // The result is stored before the marker is removed, so nothing is lost between the two
        // steps. Once the marker is gone, isTest fails, and a second response in this session
        // signs in normally.
        Map<String, Object> result = new HashMap<>();
        result.put(SamlTestController.SUCCESS, true);
        result.put("username", authResult.getName());
        session.setAttribute(TEST_RESULT_ATTRIBUTE, result);
        session.removeAttribute(TEST_SESSION_ATTRIBUTE);
        registrationRepository.removeRelyingParty(ModernSAMLRegistrationRepository.TEST);
        // The page is written directly, and the superclass success handling is skipped. As a
        // result the security context is never set, and the tested account is not signed in.
        response.setContentType(MediaType.TEXT_HTML_VALUE);
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write("<!DOCTYPE html><html><body><p>SAML SSO test succeeded. "
                + "You can close this window.</p><script>window.close();</script></body></html>");
    }

    @Override
    protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
                                              AuthenticationException failed) throws IOException, ServletException {
        // Only the temporary registration is dropped. The session marker stays, so a failure
        // handler that checks it, such as ModernSAMLAuthenticationFailureHandler, still sends the
        // browser to the test error path.
        if (isTest(request.getSession(false))) {
            registrationRepository.removeRelyingParty(ModernSAMLRegistrationRepository.TEST);
        }
        super.unsuccessfulAuthentication(request, response, failed);
    }

    /**
     * Needs all three: a session, the marker in it, and a registration found under
     * ModernSAMLRegistrationRepository.TEST. The repository is only asked once the first two hold.
     */
    private boolean isTest(HttpSession session) {
        return session != null && session.getAttribute(TEST_SESSION_ATTRIBUTE) != null
                && registrationRepository.findByRegistrationId(ModernSAMLRegistrationRepository.TEST) != null;
    }
}
