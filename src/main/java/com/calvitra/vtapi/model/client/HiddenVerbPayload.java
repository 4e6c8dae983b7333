package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Wire form of one hidden verb.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record HiddenVerbPayload(int start, int end, String noun, String text) {
}
