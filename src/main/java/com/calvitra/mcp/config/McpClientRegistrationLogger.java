/*
 * Writes one-line log entries for accepted and rejected client registrations, passing every value
 * through describe so that nulls, empty values, line breaks and long values are normalized first.
 */
package com.calvitra.mcp.config;

import java.util.Collection;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class McpClientRegistrationLogger {

    /**
     * Maximum number of characters kept from a value; longer values are cut and get "..."
     * appended, so the output never exceeds 203 characters.
     */
    static final int MAX_LOGGED_LENGTH = 200;
    static final String EMPTY_VALUE = "<none>";

    private McpClientRegistrationLogger() {
    }

    public static void logAccepted(String clientName, Collection<String> redirectUris) {
        log.info("MCP client registration accepted: clientName={}, redirectUris={}",
                describe(clientName),
                describe(redirectUris));
    }

    public static void logRejected(
            String clientName,
            Collection<String> redirectUris,
            String error,
            String description) {
        log.warn("MCP client registration rejected: clientName={}, redirectUris={}, error={}, description={}",
                describe(clientName),
                describe(redirectUris),
                describe(error),
                describe(description));
    }

    static String describe(String value) {
        if (value == null || value.isEmpty()) {
            return EMPTY_VALUE;
        }

        // Each CR or LF becomes a space, so a CRLF turns into two spaces and a value can never
        // start a new log line.
        String singleLine = value.replaceAll("[\\r\\n]", " ");
        if (singleLine.length() <= MAX_LOGGED_LENGTH) {
            return singleLine;
        }

        return singleLine.substring(0, MAX_LOGGED_LENGTH) + "...";
    }

    static String describe(Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return EMPTY_VALUE;
        }

        return describe(values.stream()
                .map(McpClientRegistrationLogger::describe)
                .collect(Collectors.joining(", ")));
    }
}
