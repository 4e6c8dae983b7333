/*
 * Asks to assign a connection to a feature and set it on or off; the connection id may be null.
 */
package com.calvitra.llmconfig.dto;

public record LlmFeatureAssignmentRequest(
        Long connectionId,
        boolean enabled
) {}
