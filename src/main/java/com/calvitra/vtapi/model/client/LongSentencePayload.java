package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Wire form of one long or very long sentence span.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LongSentencePayload(int start, int end, int wordCount) {
}
