/*
 * Handles a failed SAML sign-in. During an SSO settings test (the session holds the test
 * configuration) the browser goes to the test error endpoint, which records the failure for the
 * status poll; otherwise it goes to the access-denied page with the reason.
 */
package com.calvitra.security.saml;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ModernSAMLAuthenticationFailureHandler implements AuthenticationFailureHandler {

    /**
     * Must match CustomSaml2WebSsoAuthenticationFilter.TEST_SESSION_ATTRIBUTE; otherwise a failed
     * test would land on the access-denied page.
     */
    static final String TEST_SESSION_ATTRIBUTE = "saml_test_config";
    /**
     * Ends in "error=", so the URL-encoded reason becomes the query value.
     */
    static final String TEST_ERROR_PATH = "/api/saml/test-sso/error?error=";
    /**
     * A client-side hash route; the Base64 text of the message JSON is appended as its last path
     * segment.
     */
    static final String ACCESS_DENIED_PATH = "/#/exception/access-denied/";

    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException {
        // Falls back to a fixed text when the exception has no message, so the redirect never
        // carries "null".
        String reason = exception.getMessage() != null ? exception.getMessage() : "SAML authentication failed";
        log.warn("SAML sign-in failed: {}", reason);
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute(TEST_SESSION_ATTRIBUTE) != null) {
            // The reason is form-encoded as UTF-8; for example "Invalid signature" becomes
            // "Invalid+signature".
            redirectStrategy.sendRedirect(request, response,
                    TEST_ERROR_PATH + URLEncoder.encode(reason, StandardCharsets.UTF_8));
            return;
        }
        // The page receives title, description and footer as JSON, encoded with the standard
        // Base64 alphabet over its UTF-8 bytes.
        JSONObject message = new JSONObject();
        message.put("title", "Single sign-on failed.");
        message.put("description", reason);
        message.put("footer", "Contact your internal CalviTra Docs administrator if this keeps happening.");
        redirectStrategy.sendRedirect(request, response, ACCESS_DENIED_PATH
                + Base64.getEncoder().encodeToString(message.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
