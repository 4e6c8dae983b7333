package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Wire form of the watchword results block; dictionary entries are kept as raw nodes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record WatchwordResultsPayload(Integer totalOccurrences, List<JsonNode> dictionaryEntries) {
}
