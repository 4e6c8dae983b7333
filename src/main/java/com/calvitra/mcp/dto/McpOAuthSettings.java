/*
 * Immutable record of OAuth client-registration, redirect and token settings; applyTo carries the
 * token lifetimes and the refresh-token reuse flag into Spring Authorization Server TokenSettings.
 */
package com.calvitra.mcp.dto;

import java.time.Duration;
import java.util.List;

import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;

public record McpOAuthSettings(
        boolean dynamicClientRegistrationEnabled,
        boolean openRegistrationAllowed,
        List<String> allowedHttpsRedirectHosts,
        boolean loopbackRedirectsAllowed,
        List<String> allowedCustomRedirectSchemes,
        Duration accessTokenTimeToLive,
        Duration refreshTokenTimeToLive,
        boolean reuseRefreshTokens,
        Duration unusedDynamicClientRetention
) {

    /**
     * List.copyOf makes both lists unmodifiable and throws NullPointerException if a list or any
     * of its elements is null, so callers must pass non-null lists.
     */
    public McpOAuthSettings {
        allowedHttpsRedirectHosts = List.copyOf(allowedHttpsRedirectHosts);
        allowedCustomRedirectSchemes = List.copyOf(allowedCustomRedirectSchemes);
    }

    /**
     * Builds a new TokenSettings from the existing settings map and overrides only these three
     * values, so any other token settings carry over unchanged.
     */
    public TokenSettings applyTo(TokenSettings existing) {
        return TokenSettings.withSettings(existing.getSettings())
                .accessTokenTimeToLive(accessTokenTimeToLive)
                .refreshTokenTimeToLive(refreshTokenTimeToLive)
                .reuseRefreshTokens(reuseRefreshTokens)
                .build();
    }
}
