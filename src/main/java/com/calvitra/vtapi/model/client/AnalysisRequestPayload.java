package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** The body of a stateless {@code /analysis} request. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AnalysisRequestPayload(List<String> paragraphs, String language, List<String> whiteList, String reference) {}
