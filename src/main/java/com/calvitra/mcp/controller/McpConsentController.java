/*
 * The consent page that McpAuthorizationServerConfig names outside a dev tunnel: the signed-in user
 * sees the client asking for access and the scopes it asks for, and the form posts the approval to
 * the authorization endpoint as the authorization server expects it (client_id, state and each
 * approved scope; a post with no scope ticked refuses).
 */
package com.calvitra.mcp.controller;

import com.calvitra.mcp.config.ConditionalOnMcpEnabled;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@RestController
@RequiredArgsConstructor
@ConditionalOnMcpEnabled
public class McpConsentController {

    private static final String CONSENT_PAGE = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>Allow access</title></head><body>
            <h1>Allow %s access to your account?</h1>
            <form method="post" action="/oauth2/authorize">
            <input type="hidden" name="client_id" value="%s">
            <input type="hidden" name="state" value="%s">
            %s
            <button type="submit">Allow</button>
            </form>
            </body></html>
            """;

    private final RegisteredClientRepository registeredClientRepository;

    @GetMapping(value = "/oauth2/mcp/consent", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> consent(@RequestParam("client_id") String clientId,
                                          @RequestParam("scope") String scope,
                                          @RequestParam("state") String state) {
        RegisteredClient client = registeredClientRepository.findByClientId(clientId);
        if (client == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        String scopes = Stream.of(scope.trim().split("\\s+"))
                .map(HtmlUtils::htmlEscape)
                .map(s -> "<p><label><input type=\"checkbox\" name=\"scope\" value=\"" + s + "\" checked> " + s + "</label></p>")
                .collect(Collectors.joining("\n"));
        // The page's own policy leaves out form-action, which under the site's 'self' would stop the
        // browser from following the approval's redirect to the client.
        return ResponseEntity.ok().contentType(MediaType.TEXT_HTML)
                .header("Content-Security-Policy", "default-src 'none'; frame-ancestors 'none'")
                .body(CONSENT_PAGE.formatted(
                HtmlUtils.htmlEscape(client.getClientName()), HtmlUtils.htmlEscape(clientId), HtmlUtils.htmlEscape(state), scopes));
    }
}
