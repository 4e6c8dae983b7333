/*
 * Decorates another RegisteredClientRepository so that the token settings currently held in
 * McpOAuthSettings replace the stored ones, both when a client is saved and every time one is read
 * back. Saving also adds the vtmcp scope to every client.
 */
package com.calvitra.mcp.config;

import com.calvitra.mcp.dto.McpOAuthSettings;

import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

/**
 * Applies settings that should take effect immediately on existing clients
 * without editing rows in the {@code oauth2_registered_client} table.
 */
public class McpRegisteredClientRepository implements RegisteredClientRepository {
    public static final String DYNAMICALLY_REGISTERED_SETTING = "settings.client.vt-dynamically-registered";

    private final RegisteredClientRepository delegate;
    private final McpOAuthSettings settings;

    public McpRegisteredClientRepository(RegisteredClientRepository delegate, McpOAuthSettings settings) {
        this.delegate = delegate;
        this.settings = settings;
    }

    /**
     * A client without the setting yields null, which counts as not dynamically registered.
     */
    public static boolean isDynamicallyRegistered(RegisteredClient registeredClient) {
        return Boolean.TRUE.equals(registeredClient.getClientSettings()
                .<Boolean>getSetting(DYNAMICALLY_REGISTERED_SETTING));
    }

    @Override
    public void save(RegisteredClient registeredClient) {
        // The builder's scope call adds vtmcp to the scopes already present rather than replacing
        // them, so every stored client carries it.
        delegate.save(RegisteredClient.from(withCurrentTokenSettings(registeredClient))
            .scope("vtmcp")
            .build());
    }

    @Override
    public RegisteredClient findById(String id) {
        return withCurrentTokenSettings(delegate.findById(id));
    }

    @Override
    public RegisteredClient findByClientId(String clientId) {
        return withCurrentTokenSettings(delegate.findByClientId(clientId));
    }

    private RegisteredClient withCurrentTokenSettings(RegisteredClient registeredClient) {
        // A lookup that finds nothing gets null from the delegate, and that null is passed
        // straight through.
        if (registeredClient == null) {
            return null;
        }

        return RegisteredClient.from(registeredClient)
                // Make the currently configured JWT token settings take effect for existing rows too.
                .tokenSettings(settings.applyTo(registeredClient.getTokenSettings()))
                .build();
    }
}
