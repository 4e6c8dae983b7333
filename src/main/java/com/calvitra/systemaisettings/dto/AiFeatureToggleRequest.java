package com.calvitra.systemaisettings.dto;

/** Body of the AI feature on/off requests. */
public record AiFeatureToggleRequest(Boolean enabled) {
}
