/*
 * Intercepts two fixed SAML paths ahead of the rest of the chain and passes every other request
 * through untouched. For the metadata path it builds a metadata-only relying-party registration
 * from the incoming request, stores it in the registration repository under the id "download", and
 * forwards to the metadata endpoint for that id. For the test sign-on path it reads an IdP
 * configuration map kept in the HTTP session, builds a temporary registration under the id "test",
 * and forwards to the authentication path for that id. Failures on the test path end in a redirect
 * to an error page that carries a message.
 */
package com.calvitra.security.saml;

import com.calvitra.service.BaseUrlService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
@Component
@Order(-101)
@RequiredArgsConstructor
public class SamlTestSetupFilter extends OncePerRequestFilter {

    private static final String METADATA_PATH = "/saml/metadata";
    private static final String TEST_SSO_PATH = "/login/saml2/test-sso/default";
    private static final String AUTHENTICATE_TEST_PATH = "/saml2/authenticate/test";
    private static final String ERROR_PATH = "/api/saml/test-sso/error?error=";
    private static final String SAML2_METADATA_PATH = "/saml2/metadata/";

    private static final String DEFAULT_REGISTRATION_ID = "default";
    private static final String DOWNLOAD_REGISTRATION_ID = "download";
    private static final String TEST_REGISTRATION_ID = "test";

    private static final String TEST_SESSION_ATTRIBUTE = "saml_test_config";
    private static final String TEST_REGISTRATION_ATTRIBUTE = "saml.test.registration";

    private static final String ENTITY_ID_KEY = "entityId";
    private static final String SSO_URL_KEY = "ssoUrl";
    private static final String CERTIFICATE_KEY = "certificate";

    static final String METADATA_FOR_REQUEST_HOST_WARNING = "SAML SP metadata served with entity ID {} because vtdocs.hostname is not set:"
            + " it follows the host this request arrived on. Register it with the identity provider"
            + " only if users sign in on that host.";

    // A host-following (unconfigured) entity ID is logged at WARN only the first time it is seen.
    // Bounded so a request stream of unique Host headers cannot grow it without limit.
    static final int MAX_WARNED_ENTITY_IDS = 32;

    private final ModernSAMLUtils samlUtils;
    private final ModernSAMLRegistrationRepository registrationRepository;
    private final BaseUrlService baseUrlService;

    /**
     * A concurrent set because the component is one shared instance serving many threads; entries
     * are only ever added, up to the cap checked in isFirstWarningFor.
     */
    private final Set<String> warnedEntityIds = ConcurrentHashMap.newKeySet();

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain)
            throws ServletException, IOException {

        // getRequestURI excludes the query string but keeps any context path, so the checks below
        // are exact path matches: a trailing slash or a context-path prefix makes a request fall
        // through to the chain.
        String requestPath = request.getRequestURI();

        // Both handled paths return without calling the chain, so later filters see these requests
        // only through the forward.
        if (METADATA_PATH.equals(requestPath)) {
            handleMetadataRequest(request, response);
            return;
        }
        if (TEST_SSO_PATH.equals(requestPath)) {
            handleTestSsoRequest(request, response);
            return;
        }

        // Continue with the filter chain for other paths
        filterChain.doFilter(request, response);
    }

    private void handleMetadataRequest(HttpServletRequest request,
                                       HttpServletResponse response)
            throws ServletException, IOException {
        RelyingPartyRegistration metadataOnly = samlUtils.createRelyingPartyRegistrationForMetadata(request);
        // Without a configured public hostname the entity ID follows the request host.
        if (!baseUrlService.isPublicHostnameConfigured()) {
            logRequestHostEntityId(metadataOnly.getEntityId());
        }
        // The registration id and the forward target must agree: "/saml2/metadata/" + "download"
        // gives "/saml2/metadata/download", the id just registered.
        registrationRepository.registerRelyingParty(DOWNLOAD_REGISTRATION_ID, metadataOnly);
        forwardRequest(request, response, SAML2_METADATA_PATH + DOWNLOAD_REGISTRATION_ID);
    }

    // Warn once per entity ID derived from the request host; after that the same line drops to DEBUG
    // so a busy metadata endpoint cannot flood the logs.
    private void logRequestHostEntityId(String entityId) {
        if (isFirstWarningFor(entityId)) {
            log.warn(METADATA_FOR_REQUEST_HOST_WARNING, entityId);
        } else {
            log.debug(METADATA_FOR_REQUEST_HOST_WARNING, entityId);
        }
    }

    /**
     * True only for a non-null ID that has not been seen while fewer than 32 are remembered. Once
     * the set holds 32 IDs, every further ID returns false and logs at DEBUG, so for example a
     * 33rd distinct host never produces a WARN. The size check runs before add, so a full set is
     * not grown.
     */
    private boolean isFirstWarningFor(String entityId) {
        // The concurrent key set rejects null elements.
        return entityId != null && warnedEntityIds.size() < MAX_WARNED_ENTITY_IDS && warnedEntityIds.add(entityId);
    }

    private void handleTestSsoRequest(HttpServletRequest request,
                                      HttpServletResponse response)
            throws IOException {
        // Passing false stops a request without a session from creating one; such a request has no
        // test configuration and takes the redirect below.
        HttpSession session = request.getSession(false);

        // Guard clause: ensure we have test configuration
        if (session == null || session.getAttribute(TEST_SESSION_ATTRIBUTE) == null) {
            handleMissingTestConfiguration(response);
            return;
        }

        // Any exception from building, registering or forwarding ends in the error redirect
        // instead of propagating. This includes a ClassCastException when the session attribute is
        // not a Map.
        try {
            RelyingPartyRegistration registration = createTestRegistration(session);
            registrationRepository.registerRelyingParty(TEST_REGISTRATION_ID, registration);
            // Expose the just-built registration to the forwarded request.
            request.setAttribute(TEST_REGISTRATION_ATTRIBUTE, registration);
            forwardRequest(request, response, AUTHENTICATE_TEST_PATH);
        } catch (Exception e) {
            handleTestError(response, e);
        }
    }

    private RelyingPartyRegistration createTestRegistration(HttpSession session) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, String> testConfig = (Map<String, String>) session.getAttribute(TEST_SESSION_ATTRIBUTE);

        // Absent keys yield null and are passed on unchanged; anything
        // createTestRelyingPartyRegistration throws for them becomes an error redirect in the
        // caller.
        String entityId = testConfig.get(ENTITY_ID_KEY);
        String ssoUrl = testConfig.get(SSO_URL_KEY);
        String certificate = testConfig.get(CERTIFICATE_KEY);

        RelyingPartyRegistration registration = samlUtils.createTestRelyingPartyRegistration(
                entityId,
                ssoUrl,
                certificate
        );

        log.info("Created temporary SAML registration for test with entityId: {}", entityId);
        return registration;
    }

    private void forwardRequest(HttpServletRequest request,
                                HttpServletResponse response,
                                String path)
            throws ServletException, IOException {
        // This is a forward, not a redirect: the target runs within the same request, so
        // attributes set beforehand are visible there.
        RequestDispatcher dispatcher = request.getRequestDispatcher(path);
        dispatcher.forward(request, response);
    }

    private void handleMissingTestConfiguration(HttpServletResponse response) throws IOException {
        log.error("SAML test initiated without session configuration");
        response.sendRedirect(ERROR_PATH + "No+test+configuration+found");
    }

    private void handleTestError(HttpServletResponse response, Exception e) throws IOException {
        log.error("Error creating temporary SAML registration for test", e);
        // String.valueOf turns a null message into "null" before encoding. URLEncoder
        // form-encodes, so the message "bad cert" is sent as error=bad+cert after the "?" already
        // in ERROR_PATH.
        response.sendRedirect(ERROR_PATH + URLEncoder.encode(String.valueOf(e.getMessage()), StandardCharsets.UTF_8));
    }
}
