/*
 * Carries the on or off value for a single feature switch.
 */
package com.calvitra.llmconfig.dto;

public record LlmFeatureToggleRequest(
        boolean enabled
) {}
