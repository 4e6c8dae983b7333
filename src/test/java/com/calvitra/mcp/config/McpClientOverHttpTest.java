/*
 * Runs the application on a random port and goes through the OAuth flow over real HTTP. A
 * cookie-keeping java.net.http client acts as the browser for client registration, form login, an
 * authorize request with an S256 PKCE challenge, the consent form and the code exchange. The
 * access token reaches the MCP SDK client through a request customizer that reads an
 * AtomicReference. Replacing that reference after a refresh changes the header of later tool calls
 * without a new client. send asserts the expected status of every HTTP step, and text asserts that
 * a tool result is not an error.
 */
package com.calvitra.mcp.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calvitra.CalvitraApplication;
import com.calvitra.IntegrationTest;
import com.jayway.jsonpath.JsonPath;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.TextContent;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;

/**
 * An MCP client over HTTP, as a user connects one to the started program: the MCP Java SDK's client
 * with its streamable HTTP transport. The client registers itself, a signed-in user authorises it with PKCE and
 * consents on the consent page, the client lists the tools, calls get_current_workspace and add_document_content,
 * refreshes its token and calls again. (The test's own @SpringBootTest repeats IntegrationTest's properties.)
 */
@SpringBootTest(classes = CalvitraApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        IntegrationTest.ACTUATOR_PASSWORD_PROPERTY + "=" + IntegrationTest.ACTUATOR_PASSWORD,
        "management.endpoints.web.exposure.include=health,info",
        "vt.cache.admin-switch-reconcile-ms=1000", "vt.cache.admin-switch-ttl=1s", "vtdocs.database.max-pool-size=10",
        "spring.ai.mcp.server.enabled=true", "mcp.m365-copilot-da-oauth.client-secret=test-secret",
        "mcp.oauth.dynamic-client-registration.enabled=true"})
class McpClientOverHttpTest extends IntegrationTest {

    // This address is never contacted, because each answer is read from a 302 Location header. The
    // value only has to match across registration, authorize and token requests.
    private static final String REDIRECT_URI = "http://127.0.0.1:1/callback";

    // The port picked by RANDOM_PORT; the HTTP steps below go over the network to it, unlike the
    // MockMvc calls.
    @LocalServerPort
    int port;

    /** The user's browser: it keeps its cookies and follows no redirect by itself. */
    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @Test
    void clientRegistersIsAuthorisedCallsToolsAndRefreshesItsToken() throws Exception {
        String base = "http://127.0.0.1:" + port;
        int workspaceId = createWorkspace();
        String username = createUser(workspaceId, List.of("user", "dictionary"), List.of());
        // A workspace cloned from the template has no dictionary, and the tools that analyse want its default one
        mockMvc.perform(post("/dictionary").session(login(username, PASSWORD)).with(csrf())
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Terms\"}")).andExpect(status().isCreated());

        // Registration asks for the authorization_code and refresh_token grants and for
        // client_secret_basic, all of which the token requests below use; 201 means created.
        String registration = send(HttpRequest.newBuilder(URI.create(base + "/connect/register"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("""
                        {"client_name":"Test client","redirect_uris":["%s"],"grant_types":["authorization_code","refresh_token"],
                         "token_endpoint_auth_method":"client_secret_basic","scope":"vtmcp"}""".formatted(REDIRECT_URI))), 201).body();
        String clientId = JsonPath.read(registration, "$.client_id");
        String clientSecret = JsonPath.read(registration, "$.client_secret");

        // A CSRF token is read from dashboard info in the same cookie session, because the login
        // form post needs it.
        String csrf = JsonPath.read(send(HttpRequest.newBuilder(URI.create(base + "/dashboard/info")), 200).body(), "$.csrfInfo.value");
        // A successful form login answers 302 and leaves the signed-in session cookie in the
        // browser's CookieManager.
        send(form(base + LOGIN_URL, Map.of("username", username, "password", PASSWORD, "_csrf", csrf)), 302);

        // Two UUIDs joined by a dot make a 73-character verifier, inside PKCE's 43 to 128 range
        // and using only allowed characters. The challenge is the unpadded base64url SHA-256 of
        // its ASCII bytes, as S256 requires.
        String verifier = UUID.randomUUID() + "." + UUID.randomUUID();
        String challenge = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        // The authorize request is expected to redirect to the consent page, whose URL is taken
        // from the Location header.
        String consentPage = send(HttpRequest.newBuilder(URI.create(base + "/oauth2/authorize?response_type=code&client_id=" + clientId
                + "&scope=vtmcp&state=s1&redirect_uri=" + REDIRECT_URI + "&code_challenge=" + challenge + "&code_challenge_method=S256"))
                .header("Accept", "text/html"), 302).headers().firstValue("Location").orElseThrow();
        Element consent = Jsoup.parse(send(HttpRequest.newBuilder(URI.create(consentPage)), 200).body()).selectFirst("form");
        assertThat(consent.text()).contains("vtmcp");
        assertThat(consent.ownerDocument().text()).contains("Test client");
        // Collects the hidden inputs and the checked ones, which is what a browser would submit;
        // toMap throws IllegalStateException if two inputs share a name.
        Map<String, String> approval = consent.select("input[type=hidden], input[checked]").stream()
                .collect(Collectors.toMap(input -> input.attr("name"), input -> input.attr("value")));
        // The form's action is appended to base, so it is expected to be a path; approval
        // redirects back to the client's callback.
        String callback = send(form(base + consent.attr("action"), approval), 302).headers().firstValue("Location").orElseThrow();
        // The callback must carry a code and the state s1 sent in the authorize request.
        assertThat(callback).startsWith(REDIRECT_URI + "?code=").endsWith("&state=s1");

        // The regex keeps what follows code= up to the next &, so callback?code=abc&state=s1 gives
        // abc. The exchange must repeat the redirect_uri and send the verifier whose hash was the
        // challenge.
        String tokens = send(tokenRequest(base, clientId, clientSecret, Map.of("grant_type", "authorization_code",
                "code", callback.replaceAll(".*code=([^&]*).*", "$1"), "redirect_uri", REDIRECT_URI, "code_verifier", verifier)), 200).body();
        // The lambda below can capture only an effectively final variable, so the token sits in an
        // AtomicReference that it reads on each request.
        AtomicReference<String> accessToken = new AtomicReference<>(JsonPath.read(tokens, "$.access_token"));
        // The customizer adds the bearer header to every request the transport makes, so
        // initialize, listTools and callTool are all authorised.
        try (McpSyncClient client = McpClient.sync(HttpClientStreamableHttpTransport.builder(base)
                .httpRequestCustomizer((request, method, uri, body, context) -> request.header("Authorization", "Bearer " + accessToken.get()))
                .build()).build()) {
            // The MCP handshake must complete before tools can be listed or called.
            client.initialize();
            assertThat(client.listTools().tools()).extracting(Tool::name)
                    .contains("get_current_workspace", "add_document_content", "list_workspaces", "shred_new_document");
            // The workspace JSON is matched as text by its id field, for instance "id":42 for
            // workspace 42.
            assertThat(text(client.callTool(new CallToolRequest("get_current_workspace", Map.of()))))
                    .contains("\"id\":" + workspaceId);
            // The document id from add_document_content is used after the token refresh to ask for
            // that document's status.
            int documentId = JsonPath.read(text(client.callTool(new CallToolRequest("add_document_content", Map.of(
                    "documentName", "Scope of work", "documentContent", "<p>The contractor shall deliver the monthly report.</p>")))),
                    "$.documentId");

            // The refresh uses the refresh token from the first token response and the same client
            // credentials.
            String refreshed = send(tokenRequest(base, clientId, clientSecret, Map.of("grant_type", "refresh_token",
                    "refresh_token", JsonPath.read(tokens, "$.refresh_token"))), 200).body();
            // The new access token must differ from the old one, or the call below would not show
            // that the refreshed token works.
            assertThat((String) JsonPath.read(refreshed, "$.access_token")).isNotEqualTo(accessToken.get());
            accessToken.set(JsonPath.read(refreshed, "$.access_token"));
            // This call goes out with the refreshed token, since the reference was updated just
            // above.
            assertThat(text(client.callTool(new CallToolRequest("get_document_status", Map.of("documentId", documentId)))))
                    .contains("\"documentId\":" + documentId);
        }
    }

    // The response body is the assertion's description, so a wrong status shows the server's
    // answer.
    private HttpResponse<String> send(HttpRequest.Builder request, int status) throws Exception {
        HttpResponse<String> response = browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).as(response.body()).isEqualTo(status);
        return response;
    }

    // Values are URL-encoded in UTF-8 but keys are not, and pairs are joined with &. A password
    // value of a b becomes password=a+b.
    private static HttpRequest.Builder form(String url, Map<String, String> fields) {
        return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(fields.entrySet().stream()
                        .map(field -> field.getKey() + "=" + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8))
                        .collect(Collectors.joining("&"))));
    }

    /** A token request, the client authenticating with its secret (client_secret_basic). */
    private static HttpRequest.Builder tokenRequest(String base, String clientId, String secret, Map<String, String> fields) {
        // The Basic header is base64 of clientId:secret, and the form fields carry no client
        // credentials.
        return form(base + "/oauth2/token", fields).header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(CallToolResult result) {
        // Only the first content item is read, and it must be TextContent or the cast throws
        // ClassCastException; isError is checked with the text as its description.
        String text = ((TextContent) result.content().get(0)).text();
        assertThat(result.isError()).as(text).isFalse();
        return text;
    }
}
