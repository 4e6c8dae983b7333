package com.calvitra.mcp.config;

import com.calvitra.mcp.dto.McpOAuthSettings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;

/**
 * Which redirect URIs a dynamically registered MCP client may use: https to an allowed host
 * ({@code *} allows any), http to a loopback address when loopback redirects are allowed, or a
 * custom (native app) scheme that is listed ({@code *} allows any). Every URI must be absolute and
 * carry no fragment.
 */
public class McpRedirectUriPolicy {

    private static final String WILDCARD = "*";

    private final McpOAuthSettings settings;

    public McpRedirectUriPolicy(McpOAuthSettings settings) {
        this.settings = settings;
    }

    /** Throws {@code invalid_redirect_uri} for the first URI the policy refuses. */
    public void validate(List<String> redirectUris) {
        if (redirectUris == null) {
            return;
        }
        for (String redirectUri : redirectUris) {
            if (!isAllowed(redirectUri)) {
                throw new OAuth2AuthenticationException(new OAuth2Error(
                        OAuth2ErrorCodes.INVALID_REDIRECT_URI,
                        "Redirect URI is not allowed: " + redirectUri,
                        null));
            }
        }
    }

    boolean isAllowed(String redirectUri) {
        URI uri;
        try {
            uri = new URI(redirectUri);
        } catch (URISyntaxException | NullPointerException e) {
            return false;
        }
        if (uri.getScheme() == null || uri.getFragment() != null) {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? null : uri.getHost().toLowerCase(Locale.ROOT);
        return switch (scheme) {
            case "https" -> host != null && listed(settings.allowedHttpsRedirectHosts(), host);
            case "http" -> host != null && settings.loopbackRedirectsAllowed() && isLoopback(host);
            default -> listed(settings.allowedCustomRedirectSchemes(), scheme);
        };
    }

    private static boolean isLoopback(String host) {
        return host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]") || host.equals("::1");
    }

    private static boolean listed(List<String> allowed, String value) {
        return allowed.stream().anyMatch(entry -> WILDCARD.equals(entry) || entry.equalsIgnoreCase(value));
    }
}
