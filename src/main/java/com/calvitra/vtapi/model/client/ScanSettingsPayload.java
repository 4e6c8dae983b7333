package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Library-owned mirror of the scan-time configuration block. The list fields are kept as raw nodes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ScanSettingsPayload(
        Integer longSentenceWordCount,
        Integer veryLongSentenceWordCount,
        List<String> readabilityWhiteList,
        JsonNode watchwordList,
        JsonNode readabilityWhiteLists,
        JsonNode watchwordLists,
        JsonNode hyphenationExceptionLists
) {}
