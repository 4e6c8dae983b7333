/*
 * Works out the scheme, host and port used by absolute URLs and SAML callbacks. It prefers the
 * trimmed vtdocs.hostname property when that is non-blank and otherwise reads the incoming
 * request. getBaseUrl follows the saml.usePortInRelyingPartyRegistrationId flag, which defaults to
 * true and forces an explicit port, while determineCallbackBaseUrl always drops a default port.
 * The remaining public methods report whether a hostname is configured and what it is, so callers
 * can tell a fixed host from one that follows the request.
 */
package com.calvitra.service;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Resolves the public base URL used for absolute links and SAML callbacks. Prefers an explicitly
 * configured {@code vtdocs.hostname} over the values taken from the request.
 */
@Service
@RequiredArgsConstructor
public class BaseUrlService {

    static final String HOSTNAME_PROPERTY = "vtdocs.hostname";
    private static final String HTTPS_SCHEME = "https";
    private static final String HTTPS_DEFAULT_PORT = "443";

    private final Environment env;

    /**
     * Builds the public base URL. Uses the configured {@code vtdocs.hostname} (over HTTPS) when set;
     * otherwise derives it from the request.
     */
    public String getBaseUrl(HttpServletRequest request) {
        String configured = buildConfiguredBaseUrl();
        if (configured != null) {
            return configured;
        }
        return buildRequestBaseUrl(request);
    }

    /**
     * Whether the operator has configured the public hostname ({@code vtdocs.hostname}).
     */
    public boolean isPublicHostnameConfigured() {
        return configuredHostname() != null;
    }

    /**
     * The configured public hostname ({@code vtdocs.hostname}), if the operator has set one.
     */
    public Optional<String> configuredPublicHostname() {
        return Optional.ofNullable(configuredHostname());
    }

    /**
     * Builds the callback base URL from the request's scheme and port and the resolved public host,
     * omitting the port when it is the scheme's default.
     */
    public String determineCallbackBaseUrl(HttpServletRequest request) {
        return buildUrl(request.getScheme(), resolvePublicHost(request), String.valueOf(request.getServerPort()), false);
    }

    /**
     * The public host: the configured {@code vtdocs.hostname} if set, otherwise the host that served
     * this request.
     */
    public String resolvePublicHost(HttpServletRequest request) {
        String configuredHostname = configuredHostname();
        return configuredHostname != null ? configuredHostname : request.getServerName();
    }

    private String configuredHostname() {
        String hostname = env.getProperty(HOSTNAME_PROPERTY);
        // A blank value counts as unset and surrounding spaces are removed, so " docs.example.com
        // " becomes docs.example.com.
        return (hostname == null || hostname.isBlank()) ? null : hostname.trim();
    }

    /** Returns the base URL built from a configured hostname, or null if none is configured. */
    private String buildConfiguredBaseUrl() {
        String hostname = configuredHostname();
        if (hostname == null) {
            return null;
        }
        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append(HTTPS_SCHEME).append("://").append(hostname);
        if (usePortInUrl()) {
            baseUrl.append(":").append(HTTPS_DEFAULT_PORT);
        }
        return baseUrl.toString();
    }

    /** Builds the base URL from the incoming request (legacy fallback). */
    private String buildRequestBaseUrl(HttpServletRequest request) {
        String host = request.getServerName();
        String scheme = request.getScheme();
        String port = String.valueOf(request.getServerPort());

        if (usePortInUrl()) {
            if (scheme.equals(HTTPS_SCHEME)) {
                port = HTTPS_DEFAULT_PORT;  // Any HTTPS port is replaced by the default one
            }
            return buildUrl(scheme, host, port, true);
        }
        return buildUrl(scheme, host, port, false);
    }

    /** Builds the final URL, appending the port when it is forced or is not the scheme's default. */
    private String buildUrl(String proto, String host, String port, boolean explicitPort) {
        StringBuilder baseUrl = new StringBuilder();
        baseUrl.append(proto).append("://").append(host);
        // The port always comes from String.valueOf of an int, so parsing it here cannot fail.
        if (explicitPort || !isDefaultPort(proto, Integer.parseInt(port))) {
            baseUrl.append(":").append(port);
        }
        return baseUrl.toString();
    }

    /**
     * Checks if the given protocol and port combination is a default port.
     *
     * @param proto The protocol (http or https).
     * @param port  The port number.
     * @return True if the port is the default for the given protocol, false otherwise.
     */
    private boolean isDefaultPort(String proto, int port) {
        // The scheme comparison is exact and case-sensitive, so any other scheme never counts as
        // default and keeps its port.
        return (proto.equals("http") && port == 80) || (proto.equals("https") && port == 443);
    }

    /**
     * Determines whether the port should be included in the SAML relying party registration ID.
     * Defaults to {@code true}.
     *
     * @return true if port should be included, false otherwise
     */
    private boolean usePortInUrl() {
        return env.getProperty("saml.usePortInRelyingPartyRegistrationId", Boolean.class, Boolean.TRUE);
    }
}
