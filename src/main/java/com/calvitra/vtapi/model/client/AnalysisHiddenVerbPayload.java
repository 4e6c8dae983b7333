package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One nominalization (hidden verb) in the {@code /analysis} response. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AnalysisHiddenVerbPayload(int start, int end, String noun, String text) {}
