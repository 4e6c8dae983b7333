/*
 * Identifies a realtime-bus caller by a required username and an optional, nullable workspace id.
 */
package com.calvitra.sse.security;

import java.util.Objects;

/**
 * The caller as the realtime bus sees them: a username and an optional workspace.
 */
public record SsePrincipal(String username, Integer workspaceId) {

    public SsePrincipal {
        Objects.requireNonNull(username, "username");
    }
}
