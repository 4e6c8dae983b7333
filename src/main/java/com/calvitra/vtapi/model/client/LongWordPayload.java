package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Wire form of one long word span. Field names mirror upstream JSON verbatim.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LongWordPayload(int start, int end, String text) {
}
