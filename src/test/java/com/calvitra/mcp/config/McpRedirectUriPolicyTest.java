/*
 * Checks which redirect URIs a McpRedirectUriPolicy accepts for a client registering itself. Each
 * policy is built from McpOAuthSettings in which only the allowed HTTPS hosts, the loopback switch
 * and the allowed schemes change. One test expects a mixed list of acceptable URIs to pass in a
 * single call. The other expects each refused URI to raise OAuth2AuthenticationException with the
 * error code invalid_redirect_uri, and then shows that "*" in both lists opens any host and any
 * scheme.
 */
package com.calvitra.mcp.config;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvitra.mcp.dto.McpOAuthSettings;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;

/** Which redirect URIs a dynamically registered MCP client may register. */
class McpRedirectUriPolicyTest {

    /**
     * Every other setting is held fixed (two true flags, 5 minutes, 1 day, false, 7 days), so a
     * change in outcome can only come from the three arguments.
     */
    private static McpRedirectUriPolicy policy(List<String> httpsHosts, boolean loopback, List<String> schemes) {
        return new McpRedirectUriPolicy(new McpOAuthSettings(true, true, httpsHosts, loopback, schemes,
                Duration.ofMinutes(5), Duration.ofDays(1), false, Duration.ofDays(7)));
    }

    @Test
    void allowedHostsLoopbackAndListedSchemesPass() {
        assertThatCode(() -> policy(List.of("teams.microsoft.com"), true, List.of("vscode")).validate(List.of(
                "https://teams.microsoft.com/api/platform/v1.0/oAuthRedirect",
                "http://127.0.0.1:33418/callback",
                "http://localhost/cb",
                "vscode://callback")))
                .doesNotThrowAnyException();
    }

    @Test
    void otherHostsSchemesFragmentsAndLoopbackWhenOffAreRefused() {
        McpRedirectUriPolicy strict = policy(List.of("teams.microsoft.com"), false, List.of("vscode"));
        // Each URI is validated on its own, so one refusal cannot hide another. The five cases are
        // an unlisted host, loopback while it is off, an unlisted scheme, a listed host with a
        // fragment, and a string that does not parse as a URI.
        for (String uri : List.of("https://evil.example/cb", "http://127.0.0.1/cb", "myapp://cb",
                "https://teams.microsoft.com/cb#frag", "not a uri")) {
            assertThatThrownBy(() -> strict.validate(List.of(uri)))
                    .as(uri)
                    .isInstanceOfSatisfying(OAuth2AuthenticationException.class,
                            e -> org.assertj.core.api.Assertions.assertThat(e.getError().getErrorCode()).isEqualTo("invalid_redirect_uri"));
        }
        // With "*" as the host list and the scheme list, an unlisted HTTPS host and an unlisted
        // custom scheme are both accepted, even with loopback off.
        assertThatCode(() -> policy(List.of("*"), false, List.of("*")).validate(List.of("https://any.example/cb", "myapp://cb")))
                .doesNotThrowAnyException();
    }
}
