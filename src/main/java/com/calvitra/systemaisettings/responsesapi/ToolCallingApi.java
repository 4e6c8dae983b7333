/*
 * Names the three choices for which API serves tool calls and maps each to the text used in
 * configuration. fromProperty parses that text and ignores case and surrounding whitespace.
 */
package com.calvitra.systemaisettings.responsesapi;

import java.util.Arrays;
import java.util.Locale;

/**
 * Which API answers a tool-calling conversation.
 */
public enum ToolCallingApi {

    /** Chat Completions first, falling back to the Responses API when function tools are rejected there. */
    AUTO("auto"),

    /** Tool calls go to Chat Completions. */
    CHAT_COMPLETIONS("chat-completions"),

    /** Tool calls go to the Responses API. */
    RESPONSES("responses");

    private final String propertyValue;

    ToolCallingApi(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    /**
     * Reads a property value, refusing typos: a blank value means {@link #AUTO}, an unknown one
     * throws.
     */
    public static ToolCallingApi fromProperty(String property, String value) {
        // Null counts as blank. For example, " Responses " becomes "responses" and matches
        // RESPONSES.
        String normalised = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalised.isEmpty()) {
            return AUTO;
        }
        // Matching is exact against the normalised text. The error message quotes the caller's
        // original, untrimmed value.
        return Arrays.stream(values())
                .filter(api -> api.propertyValue.equals(normalised))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(property + " is invalid: '"
                        + value + "'. Allowed values: auto, chat-completions, responses"));
    }
}
