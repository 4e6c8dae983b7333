package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One passive-voice phrase in the {@code /analysis} response. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AnalysisPassivePayload(int start, int end, String verb, String text) {}
