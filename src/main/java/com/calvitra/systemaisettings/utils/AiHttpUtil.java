/*
 * Runs one-off settings tests against an AI HTTP endpoint and returns the result as JSON or throws
 * a 400 error. prepareTestHttpPost builds a "Hello!" chat request, and sendTestRequest opens a
 * fresh client from ConnectionTestHttp to send it. executeHttpPost runs the request through
 * ConnectionTestHttp.execute and turns a non-200 status, or an unusable 200 reply, into a JSON
 * object with an "error" key. sendTestRequest then turns that key, or any I/O failure, into a
 * ResponseStatusException whose text comes from AiTestFailureMessage. All methods are static and
 * keep no state between calls.
 */
package com.calvitra.systemaisettings.utils;

import com.calvitra.systemaisettings.model.AiFramework;

import java.io.IOException;
import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpRequestExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Utility class for sending HTTP POST requests using Apache HttpClient.
 * Designed for interacting with AI frameworks.
 */
@Slf4j
public class AiHttpUtil {

    private AiHttpUtil() {
        // Hide constructor
    }

    /** Reason shown when a 200 reply carries a body that is not a model response. */
    static final String OVERSIZED_SUCCESS_REPLY = "it answered HTTP 200 with a reply over "
            + (ConnectionTestHttp.MAX_BODY_BYTES / 1024) + " KB, which is not a model response";

    static final String NON_JSON_SUCCESS_REPLY = "it answered HTTP 200 with a reply that is not JSON";

    /**
     * Sends a test API request to the specified AI framework setup.
     *
     * @param frameworkType enumeration indicating which AI framework is being tested
     * @param httpPost      prepared HTTP POST request containing authentication and model parameters
     * @return JSON object containing the AI response or error details
     * @throws ResponseStatusException if the request fails or the AI API returns an error
     */
    public static JSONObject sendTestRequest(AiFramework frameworkType, HttpPost httpPost) {
        // The client is created for this call and closed when the block exits, so no connection
        // outlives one test.
        try (CloseableHttpClient httpClient = createDefaultClient()) {
            JSONObject response = executeHttpPost(httpClient, httpPost);
            // The "error" key comes either from errorResult below or from a provider's own 200
            // body; either way the test fails.
            if (response.has("error")) {
                String errorMsg = response.getString("error");
                log.error("Error testing AI settings for framework {}: {}",
                        frameworkType,
                        AiTestFailureMessage.redact(errorMsg));
                // The error text is wrapped in an exception so describe can read a leading status
                // from it. "401: Unauthorized - ..." is reported as rejected credentials, while
                // the oversized and non-JSON reasons have no leading digits and get the generic
                // "could not be contacted" wording.
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        AiTestFailureMessage.describe(frameworkType, httpPost.getURI().toString(),
                                new IllegalStateException(errorMsg)));
            }
            return response;
        } catch (IOException e) {
            // String.valueOf turns a null message into "null", because the one-argument redact
            // does not accept null.
            log.warn("Error testing AI settings for framework {}: {}",
                    frameworkType,
                    AiTestFailureMessage.redact(String.valueOf(e.getMessage())));
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    AiTestFailureMessage.describe(frameworkType, httpPost.getURI().toString(), e));
        }
    }

    /**
     * Creates a default instance of {@link org.apache.http.impl.client.CloseableHttpClient}.
     *
     * @return a new {@link org.apache.http.impl.client.CloseableHttpClient}
     */
    public static CloseableHttpClient createDefaultClient() {
        // The client gets the 10 s connect, 60 s read and 90 s overall limits, the
        // endpoint-checking DNS resolver, and no redirect handling.
        return ConnectionTestHttp.clientBuilder().build();
    }

    /**
     * Builds a client with the same timeouts and protection as the default one, whose requests
     * are sent through the supplied executor.
     */
    public static CloseableHttpClient createMeteredClient(HttpRequestExecutor requestExecutor) {
        return ConnectionTestHttp.clientBuilder().setRequestExecutor(requestExecutor).build();
    }

    /**
     * The /v1 root of an endpoint: one trailing slash is dropped, and /v1 is appended unless the
     * endpoint already ends with it.
     */
    public static String liteLlmBaseUrl(String endpoint) {
        String trimmed = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        return trimmed.endsWith("/v1") ? trimmed : trimmed + "/v1";
    }

    /**
     * Executes an HTTP POST request and processes the response.
     *
     * @param httpClient HTTP client to perform the request
     * @param httpPost   HTTP POST request to be executed
     * @return JSON response from the AI API, or an error object if failed
     * @throws IOException if an error occurs during the HTTP request
     */
    public static JSONObject executeHttpPost(CloseableHttpClient httpClient, HttpPost httpPost) throws IOException {
        return ConnectionTestHttp.execute(httpClient, httpPost, (response, body) -> {
            int code = response.getStatusLine().getStatusCode();
            // Any status other than exactly 200 fails, including other 2xx codes and any 3xx,
            // since redirects are not followed.
            if (code != HttpStatus.OK.value()) {
                // At most 4096 characters of the reply go into the reason, and the status code
                // leads it so describe can classify the failure.
                String errorBody = body.excerpt();
                log.error("Error connecting to AI service: {} {}", code, response.getStatusLine().getReasonPhrase());
                return errorResult(code + ": " + response.getStatusLine().getReasonPhrase()
                        + (errorBody.isBlank() ? "" : " - " + errorBody.trim()));
            }
            return successResult(body);
        });
    }

    // A 200 counts as a test result only if its reply is a bounded JSON body; an oversized or
    // non-JSON reply is reported as an error rather than thrown.
    private static JSONObject successResult(ConnectionTestHttp.ResponseBody body) throws IOException {
        // truncated() forces the body to be read, so the check happens before the JSON parse.
        if (body.truncated()) {
            return errorResult(OVERSIZED_SUCCESS_REPLY);
        }
        try {
            // The JSONObject constructor accepts only text that starts with an object, so a JSON
            // array or a bare value also lands in the catch below.
            return new JSONObject(body.text());
        } catch (JSONException ex) {
            return errorResult(NON_JSON_SUCCESS_REPLY);
        }
    }

    private static JSONObject errorResult(String reason) {
        return new JSONObject().put("error", reason);
    }

    /**
     * Prepares an HTTP POST request for sending a "Hello!" message to an AI model.
     *
     * @param baseUrl URI of the AI service endpoint
     * @param model   model name to be used in the request
     * @param apiKey  API key for authentication
     * @return configured HttpPost request object
     */
    public static HttpPost prepareTestHttpPost(String baseUrl, String model, String apiKey) {
        // URI.create throws IllegalArgumentException for a malformed baseUrl before any request is
        // built.
        URI uri = URI.create(baseUrl);
        HttpPost aiPost = new HttpPost(uri);

        // The body has two fixed fields, and only the model name varies.
        String jsonData = """
                {
                  "model": "%s",
                  "messages": [{"role": "user", "content": "Hello!"}]
                }
                """.formatted(model);
        StringEntity entity = new StringEntity(jsonData, ContentType.APPLICATION_JSON);
        aiPost.setEntity(entity);
        aiPost.setHeader("Accept", "application/json");
        aiPost.setHeader("Content-type", "application/json");
        // The key is sent in an "api-key" header; LABELLED_SECRET in AiTestFailureMessage strips
        // that label and its value if a provider echoes it back.
        aiPost.setHeader("api-key", apiKey);
        return aiPost;
    }

}
