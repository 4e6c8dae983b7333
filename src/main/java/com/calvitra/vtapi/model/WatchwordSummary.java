package com.calvitra.vtapi.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Watchword results for the whole document; the dictionary entries are kept as raw nodes.
 */
public record WatchwordSummary(int totalOccurrences, List<JsonNode> rawDictionaryEntries) {
}
