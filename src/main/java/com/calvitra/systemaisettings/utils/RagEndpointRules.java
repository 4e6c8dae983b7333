package com.calvitra.systemaisettings.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Shape rules for an operator-entered RAG service endpoint: a full http(s) URL with a host that
 * fits the {@code collections_settings.endpoint} column.
 */
public final class RagEndpointRules {

    /** Length of the endpoint column. */
    public static final int MAX_LENGTH = 1024;

    private RagEndpointRules() {
    }

    /** Whether the endpoint, as given, fits the storage bound. */
    public static boolean fitsStorage(String endpoint) {
        return endpoint != null && endpoint.length() <= MAX_LENGTH;
    }

    /** Whether the trimmed endpoint is an absolute http or https URL with a host. */
    public static boolean isWellFormed(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) {
            return false;
        }
        try {
            URI uri = new URI(endpoint.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https"))
                    && uri.getHost() != null && !uri.getHost().isBlank();
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
