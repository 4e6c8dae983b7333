package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** One noun chunk with its noun components found in the {@code /analysis} response. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AnalysisNounChunkPayload(int start, int end, String text, List<String> nouns) {}
