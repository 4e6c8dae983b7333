/*
 * Runs a browser-driven SAML SSO test in three HTTP steps that share state through the session.
 * initiateTest validates the entered provider settings, stores them under saml_test_config and
 * returns the path to visit next. testSsoStatus is polled and reports PENDING until a result map
 * appears under saml_test_result, then reports that result once. testSsoError records a failure
 * result. No success result is written in this class; status only reads its SUCCESS flag.
 */
package com.calvitra.security.saml;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/saml")
@RequiredArgsConstructor
@Slf4j
public class SamlTestController {

    /**
     * These keys are shared by the JSON responses and the stored result map.
     */
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";
    public static final String FIELD = "field";

    private final ModernSAMLUtils samlUtils;

    private static final String TEST_SESSION_ATTRIBUTE = "saml_test_config";
    private static final String TEST_RESULT_ATTRIBUTE = "saml_test_result";
    private static final String TEST_SSO_PATH = "/saml/test-sso";

    @PostMapping("/test-sso/initiate")
    public ResponseEntity<Map<String, Object>> initiateTest(
            HttpServletRequest request,
            @RequestParam String entityId,
            @RequestParam String ssoUrl,
            @RequestParam String certificate) {

        Map<String, Object> response = new HashMap<>();

        try {
            // Validate parameters
            Optional<SamlParameterProblem> problem = samlUtils.validateSamlParameters(entityId, ssoUrl, certificate);
            if (problem.isPresent()) {
                response.put(SUCCESS, false);
                response.put(FIELD, problem.get().getField());
                response.put(MESSAGE, problem.get().getMessage());
                return ResponseEntity.badRequest().body(response);
            }

            Map<String, String> testConfig = new HashMap<>();
            testConfig.put("entityId", entityId);
            testConfig.put("ssoUrl", ssoUrl);
            testConfig.put("certificate", certificate);

            // Creates a session if none exists so the later steps can find the settings; a repeat
            // call overwrites the earlier configuration.
            HttpSession session = request.getSession(true);
            session.setAttribute(TEST_SESSION_ATTRIBUTE, testConfig);

            response.put(SUCCESS, true);
            response.put("redirect", TEST_SSO_PATH);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            log.error("Error initiating SAML SSO test", e);
            response.put(SUCCESS, false);
            response.put(MESSAGE, "Error initiating SAML SSO test: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    @GetMapping("/test-sso/status")
    public ResponseEntity<Map<String, Object>> testSsoStatus(HttpServletRequest request) {
        Map<String, Object> response = new HashMap<>();
        response.put("status", "PENDING");

        // No session is created here, so a poll without one, or before any result exists, reports
        // PENDING.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return ResponseEntity.ok(response);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> testResult = (Map<String, Object>) session.getAttribute(TEST_RESULT_ATTRIBUTE);
        if (testResult == null) {
            return ResponseEntity.ok(response);
        }

        // Consume the result so it is reported only once
        session.removeAttribute(TEST_RESULT_ATTRIBUTE);

        // Only Boolean.TRUE counts as success. A missing or non-Boolean flag reports FAILURE with
        // whatever error value the map holds, possibly null.
        if (Boolean.TRUE.equals(testResult.get(SUCCESS))) {
            response.put("status", "SUCCESS");
        } else {
            response.put("status", "FAILURE");
            response.put("error", testResult.get("error"));
        }
        return ResponseEntity.ok(response);
    }

    @GetMapping("/test-sso/error")
    public ResponseEntity<Map<String, Object>> testSsoError(
            HttpServletRequest request,
            @RequestParam(required = false) String error) {

        // Record the failure in the session as well, so a pending status poll observes it
        HttpSession session = request.getSession(false);
        // Without a session nothing is recorded and only the 401 body carries the error. With one,
        // the pending configuration is removed along with recording the failure.
        if (session != null) {
            Map<String, Object> testResult = new HashMap<>();
            testResult.put(SUCCESS, false);
            testResult.put("error", error != null ? error : "Unknown SAML authentication error");
            session.setAttribute(TEST_RESULT_ATTRIBUTE, testResult);
            session.removeAttribute(TEST_SESSION_ATTRIBUTE);
        }

        Map<String, Object> response = new HashMap<>();
        response.put(SUCCESS, false);
        // Missing error text reads "Unknown error" here but "Unknown SAML authentication error" in
        // the stored result.
        response.put(MESSAGE, "SAML SSO test failed: " + (error != null ? error : "Unknown error"));
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
    }
}
