package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Library-owned mirror of upstream's {@code results.whiteListResults} block. Field names mirror the JSON verbatim.
 * {@link #wordsFound()} and {@link #wordsFoundByList()} are kept as raw nodes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record WhitelistResultsPayload(
        Integer totalOccurrences,
        JsonNode wordsFound,
        SentenceStatsPayload statsWithoutWhiteList,
        JsonNode wordsFoundByList
) {}
