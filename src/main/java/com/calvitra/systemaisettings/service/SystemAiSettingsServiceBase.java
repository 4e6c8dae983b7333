/*
 * Provides the connection tests behind the settings service. The LLM test deserialises the
 * framework's settings and lets them test themselves. The RAG test validates the operator's
 * endpoint and then calls its health and retrieval paths in that order. Every RAG failure surfaces
 * as a 400 ResponseStatusException whose reason tells the operator what to check, with separate
 * messages for network errors, redirects, wrong statuses and unexpected bodies. The server's RAG
 * API key is attached only when the endpoint shares scheme, host and port with one configured at
 * deployment. A 401 or 403 from an endpoint that was not given the key is reported as such.
 * Subclasses may override the proxy, resolver, client and request factories and may add trusted
 * endpoints.
 */
package com.calvitra.systemaisettings.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.factory.SettingsDeserializationFactory;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.usage.ConnectionTestMeter;
import com.calvitra.systemaisettings.utils.ConnectionTestHttp;
import com.calvitra.systemaisettings.utils.LlmEndpointPolicy;
import com.calvitra.systemaisettings.utils.RagEndpointRules;
import com.calvitra.utils.http.ProxyAwareHttpClientFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Base class for SystemAiSettingsService implementations.
 *
 * <p>Contains shared constants, injected fields, and reusable helper methods
 * for settings testing and validation — avoiding duplication
 * between concrete service implementations.</p>
 */
@Slf4j
public abstract class SystemAiSettingsServiceBase {

    /**
     * Empty when the property is unset. It is sent only on requests that mayReceiveRagKey allows.
     */
    @Value("${vt.rag.api.key:}")
    private String ragApiKey;

    /**
     * Trusted origin for the RAG key. A blank value is filtered out, leaving
     * deploymentRagEndpoints as the only source of trust.
     */
    @Value("${vt.rag.api.endpoint:}")
    private String deployedRagEndpoint;

    protected static final String CONTEXT_IS_NOT_INITIALIZED_UNABLE_TO_FETCH_SYSTEM_AI_SETTINGS =
            "Context is not initialized, unable to fetch system AI settings.";
    protected static final String LLM_PROVIDER_NOT_EQUALS_TO_THE_AVAILABLE_FRAMEWORK =
            "LLMProvider not equals to the available framework: ";
    /**
     * Body of the retrieval probe.
     */
    protected static final String EMPTY_JSON_LIST = "[]";

    /**
     * Test an AI framework's connection settings.
     *
     * @param aiSettings the system AI settings DTO
     * @param usage      the usage meter for per-call token accounting
     */
    protected void testSystemAiSettings(SystemAiSettingsDto aiSettings, ConnectionTestMeter usage) {
        // The framework picks the concrete settings type for the JSON, and that type runs its own
        // test, recording on the meter given.
        AiSettings conn = SettingsDeserializationFactory.deserialize(aiSettings.getFramework(),
                aiSettings.getSettings());
        conn.testSettings(usage);
    }

    /**
     * Test RAG settings connectivity by verifying the health endpoint and /indexed/list.
     *
     * @param ragSettings RAG settings object with the endpoint to test
     */
    protected void testSystemRagSettings(RagSettings ragSettings) {
        // A null settings object is treated like a missing endpoint and fails with the same
        // message.
        String endpoint = ragSettings == null ? null : ragSettings.getEndpoint();
        requireUsableEndpoint(endpoint);
        endpoint = endpoint.trim();
        // Decided once, so both probes either carry the key or both go without it.
        boolean sendsKey = mayReceiveRagKey(endpoint);

        // One client serves both probes and is closed by try-with-resources. Each failed check
        // throws, so the retrieval probe runs only after the health probe has passed.
        try (CloseableHttpClient httpClient = createDefaultClient()) {
            probeHealthEndpoint(httpClient, endpoint, sendsKey);
            probeIndexedListEndpoint(httpClient, endpoint, sendsKey);
        } catch (ResponseStatusException rse) {
            // Already a specific reason for the operator; do not bury it under the generic message.
            throw rse;
        } catch (IOException e) {
            log.warn("Error testing RAG settings for endpoint {}: {}", endpoint, e.getMessage());
            // Only IOExceptions reach here, and the reason is chosen by the exception's type.
            throw badRequest(networkFailureReason(e, endpoint));
        }
    }

    /**
     * The RAG retrieval endpoint is operator-entered but becomes two outbound requests, so it must be present, well
     * formed and accepted by the endpoint policy before either is sent.
     */
    private void requireUsableEndpoint(String endpoint) {
        // Blankness is checked first because the later steps trim and parse the endpoint.
        if (StringUtils.isBlank(endpoint)) {
            throw badRequest(SystemAiSettingsService.RAG_ENDPOINT_MISSING);
        }
        if (!RagEndpointRules.isWellFormed(endpoint)) {
            throw badRequest(SystemAiSettingsService.RAG_ENDPOINT_MALFORMED + endpoint.trim());
        }
        try {
            // The policy checks the URL itself and then where a request would actually go through
            // the proxy selector and resolver. Subclasses may replace both.
            LlmEndpointPolicy.requireAcceptable(endpoint);
            LlmEndpointPolicy.requireProxiedDestinationAllowed(
                    URI.create(endpoint.trim()), proxySelector(), hostResolver());
        } catch (IllegalArgumentException | IOException ex) {
            // The policy already says what is wrong and how to fix it; say so, rather than only where.
            throw badRequest("Failed - " + ex.getMessage());
        }
    }

    /** The proxy selector used to decide where traffic to the RAG endpoint goes. */
    protected ProxySelector proxySelector() {
        // Overridable so the destination check can use a different selector.
        return ProxySelector.getDefault();
    }

    /**
     * The resolver used to check the RAG endpoint's destination.
     */
    protected LlmEndpointPolicy.HostResolver hostResolver() {
        return LlmEndpointPolicy.SYSTEM_RESOLVER;
    }

    /**
     * Checked from most to least specific: unresolvable host, timeout while connecting or reading,
     * refused connection, then any other IOException. In the last case the exception's message is
     * appended only when it is not blank; otherwise the sentence ends with a full stop.
     */
    private String networkFailureReason(IOException e, String endpoint) {
        if (e instanceof UnknownHostException) {
            return "Failed - The RAG endpoint host could not be resolved (" + endpoint + "). Check the URL for a typo.";
        }
        if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
            return "Failed - The RAG service at " + endpoint
                    + " did not respond in time. Check that it is running and reachable from this server.";
        }
        if (e instanceof ConnectException) {
            return "Failed - The connection to the RAG service at " + endpoint
                    + " was refused. Check the URL, the port, and any firewall between this server and the RAG service.";
        }
        return "Failed - We could not reach the RAG service at " + endpoint
                + (StringUtils.isBlank(e.getMessage()) ? "." : ": " + e.getMessage());
    }

    private ResponseStatusException badRequest(String reason) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, reason);
    }

    private void probeHealthEndpoint(CloseableHttpClient httpClient, String endpoint, boolean sendsKey)
            throws IOException {
        // The URL is the endpoint with the health path appended as-is, so the endpoint is taken to
        // be the service root.
        HttpGet healthGet = createHttpGet(endpoint + SystemAiSettingsService.RAG_PING_ENDPOINT);
        // Never attach the server's key to an endpoint that has not been proven to belong to it.
        if (sendsKey) {
            healthGet.setHeader(SystemAiSettingsService.X_API_KEY, ragApiKey);
        }
        // rejectIfKeyWithheld runs before the status check so that a 401 or 403 from an endpoint
        // that got no key is blamed on the withheld key, not on the key configured here.
        ConnectionTestHttp.execute(httpClient, healthGet, (response, body) -> {
            rejectIfKeyWithheld(response, endpoint, sendsKey);
            handleRagResponse(response, body, endpoint);
            return null;
        });
    }

    private void probeIndexedListEndpoint(CloseableHttpClient httpClient, String endpoint, boolean sendsKey)
            throws IOException {
        HttpPost indexedListPost = createHttpPost(endpoint + SystemAiSettingsService.RAG_INDEXED_LIST_ENDPOINT);
        if (sendsKey) {
            indexedListPost.setHeader(SystemAiSettingsService.X_API_KEY, ragApiKey);
        }
        // Any 2xx answer is enough for this probe, and its reply body is never read.
        indexedListPost.setEntity(new StringEntity(EMPTY_JSON_LIST, ContentType.APPLICATION_JSON));
        ConnectionTestHttp.execute(httpClient, indexedListPost, (response, body) -> {
            rejectIfKeyWithheld(response, endpoint, sendsKey);
            handleRagPostResponse(response, endpoint);
            return null;
        });
    }

    /**
     * Endpoints the operator configured at deployment time, and the only places this server's own RAG API key is
     * allowed to be sent.
     */
    protected List<String> deploymentRagEndpoints() {
        // Empty here. Subclasses return further endpoints, which are trusted alongside the
        // deployment property.
        return List.of();
    }

    /**
     * Whether a RAG API key may be placed on a request to {@code endpoint}. Trust is granted only to an endpoint with
     * the same origin as one configured at deployment time; an endpoint typed into the page is not sent the key.
     */
    protected boolean mayReceiveRagKey(String endpoint) {
        // For example, if the deployment endpoint uses https with no port, an endpoint with the
        // same host on port 443 and a different path is trusted. The same host over http is not.
        return Stream.concat(Stream.of(deployedRagEndpoint), deploymentRagEndpoints().stream())
                .filter(StringUtils::isNotBlank)
                .anyMatch(trusted -> sameOrigin(trusted, endpoint));
    }

    private void rejectIfKeyWithheld(HttpResponse response, String endpoint, boolean sendsKey) {
        // Applies only when no key was sent. When the key was sent, a 401 or 403 falls through to
        // the handlers, which point at the configured key.
        if (!sendsKey && isUnauthorized(response.getStatusLine().getStatusCode())) {
            throw badRequest("Failed - The RAG service at " + endpoint
                    + " asked for credentials. This server's RAG API key is only sent to the RAG service set in the "
                    + "deployment configuration, so a service that needs the key has to be set there.");
        }
    }

    /**
     * Scheme, host and port are what decide where a request ends up; the path is irrelevant. A malformed endpoint
     * matches nothing, so it gets no key.
     */
    static boolean sameOrigin(String first, String second) {
        try {
            URI firstUri = URI.create(first.trim());
            URI secondUri = URI.create(second.trim());
            // Scheme and host are compared ignoring case. A first URI without a scheme or host
            // matches nothing, and a missing value on the second side fails equalsIgnoreCase.
            return firstUri.getScheme() != null && firstUri.getScheme().equalsIgnoreCase(secondUri.getScheme())
                    && firstUri.getHost() != null && firstUri.getHost().equalsIgnoreCase(secondUri.getHost())
                    && effectivePort(firstUri) == effectivePort(secondUri);
        } catch (IllegalArgumentException ex) {
            // URI.create reports bad syntax as IllegalArgumentException, which counts as no match,
            // so no key is sent.
            return false;
        }
    }

    private static int effectivePort(URI uri) {
        // getPort returns -1 when the URI has no port, so the default is filled in: 443 for https
        // and 80 for any other scheme.
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Creates a default HttpClient for RAG operations.
     * Protected to allow testing without real system properties.
     *
     * @return a configured CloseableHttpClient
     */
    protected CloseableHttpClient createDefaultClient() {
        // The builder from ConnectionTestHttp gets the proxy configuration before it is built. The
        // caller owns the client and must close it.
        return ProxyAwareHttpClientFactory.configureProxyV4(ConnectionTestHttp.clientBuilder()).build();
    }

    /**
     * Creates an HttpGet instance.
     * Protected to allow testing without complex mocking.
     *
     * @param url the URL to GET
     * @return an HttpGet instance
     */
    protected HttpGet createHttpGet(String url) {
        return new HttpGet(url);
    }

    /**
     * Creates an HttpPost instance.
     * Protected to allow testing without complex mocking.
     *
     * @param url the URL to POST to
     * @return an HttpPost instance
     */
    protected HttpPost createHttpPost(String url) {
        return new HttpPost(url);
    }

    /**
     * Handle RAG service response.
     *
     * <p>Takes the already-captured body rather than the response entity.
     *
     * @param response the HTTP response from RAG
     * @param body     the captured response body
     * @param endpoint the RAG endpoint being tested
     * @throws IOException if the body cannot be read
     */
    protected void handleRagResponse(HttpResponse response, ConnectionTestHttp.ResponseBody body, String endpoint)
            throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();

        // Redirects are rejected first, so a 3xx never reaches the 200 check and the operator is
        // told where it points.
        rejectIfRedirect(response, statusCode);

        // Only exactly 200 passes here, while the retrieval probe accepts any 2xx. A 401 or 403
        // gets a hint about the API key, and other codes get a hint about the URL.
        if (statusCode != HttpStatus.OK.value()) {
            log.error("RAG health probe to {} returned status {}", endpoint, statusCode);
            throw badRequest("Failed - The RAG service at " + endpoint
                    + " returned HTTP " + statusCode + " from /actuator/health."
                    + (isUnauthorized(statusCode)
                    ? " Check the RAG API key configured on this server."
                    : " Check that the URL is the service root and that the service is running."));
        }

        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode;
        try {
            // The body was already captured by ConnectionTestHttp. A reply that is not JSON, such
            // as an HTML page, fails here.
            rootNode = mapper.readTree(body.text());
        } catch (JsonProcessingException e) {
            log.error("Failed to parse RAG response", e);
            throw badRequest("Failed - " + endpoint + "/actuator/health did not return the expected health response. "
                    + "Check that the URL points at the RAG service itself and not at a proxy or sign-in page.");
        }

        JsonNode statusNode = rootNode.get("status");
        // A missing status field becomes the text null, so the message reads "reported status
        // null" instead of failing on a null node.
        String status = statusNode != null ? statusNode.asText() : "null";

        // The match is exact and case-sensitive, so any other status, for example DOWN, fails the
        // test.
        if (!"UP".equals(status)) {
            log.error("RAG service is not UP: {}", status);
            throw badRequest("Failed - The RAG service at " + endpoint
                    + " is reachable but reported status " + status
                    + ". The settings look right; check the RAG service's own logs.");
        }

    }

    /**
     * Handle POST response for RAG endpoints such as /indexed/list.
     *
     * @param response     the HTTP response from RAG
     * @param endpoint the RAG endpoint being tested
     */
    protected void handleRagPostResponse(HttpResponse response, String endpoint) {
        int statusCode = response.getStatusLine().getStatusCode();

        rejectIfRedirect(response, statusCode);

        // Any 2xx counts as serving. The message below can say the health path answered because
        // this probe runs only after the health probe passed.
        if (statusCode >= 200 && statusCode < 300) {
            return;
        }

        log.error("RAG POST probe to indexed/list returned status {}", statusCode);
        throw badRequest("Failed - The RAG service at " + endpoint
                + " answered /actuator/health but returned HTTP " + statusCode + " from /indexed/list."
                + (isUnauthorized(statusCode)
                ? " Check the RAG API key configured on this server."
                : " The service is running but is not serving retrieval requests."));
    }

    private boolean isUnauthorized(int statusCode) {
        // Both 401 and 403 count, so both get the hint about the API key.
        return statusCode == HttpStatus.UNAUTHORIZED.value() || statusCode == HttpStatus.FORBIDDEN.value();
    }

    private void rejectIfRedirect(HttpResponse response, int statusCode) {
        // Any 3xx is treated as a redirect, and toBaseUrl shortens the Location header before it
        // is shown.
        if (statusCode >= 300 && statusCode < 400) {
            Header location = response.getFirstHeader("Location");
            String suggestedUrl = location == null ? "(no Location header provided)" : toBaseUrl(location.getValue());
            log.warn("RAG endpoint responded with redirect status {} → {}", statusCode, suggestedUrl);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    SystemAiSettingsService.TEST_CONNECTION_FAILED_RAG_REDIRECT + suggestedUrl);
        }
    }

    /**
     * Keeps only the scheme, host and an explicit port, so a path and query are dropped. A
     * relative or unparsable value is returned unchanged.
     */
    private String toBaseUrl(String locationValue) {
        try {
            URI uri = new URI(locationValue);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return locationValue;
            }
            StringBuilder sb = new StringBuilder()
                    .append(uri.getScheme())
                    .append("://")
                    .append(uri.getHost());
            if (uri.getPort() != -1) {
                sb.append(":").append(uri.getPort());
            }
            return sb.toString();
        } catch (URISyntaxException e) {
            return locationValue;
        }
    }

    /**
     * Validate that the LLM framework matches the available framework.
     *
     * @param aiFramework the framework available on the system
     * @param llmFramework the framework requested by the user
     * @throws IllegalStateException if frameworks don't match
     */
    protected void validateLLMFramework(AiFramework aiFramework, String llmFramework) {
        // Passes only when the requested name is non-empty and equals the enum constant's name
        // exactly, case included. An empty or null request falls through to the exception, whose
        // message then ends with that empty text or null.
        if (!StringUtils.isEmpty(llmFramework) && aiFramework.name().equals(llmFramework)) {
            return;
        }
        throw new IllegalStateException(LLM_PROVIDER_NOT_EQUALS_TO_THE_AVAILABLE_FRAMEWORK + llmFramework);
    }
}
