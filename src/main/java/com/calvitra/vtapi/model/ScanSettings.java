package com.calvitra.vtapi.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * The settings echoed back with a scan result: the sentence thresholds and whitelist are
 * decoded into typed fields, and the list settings are kept as raw {@link JsonNode}s.
 *
 * @param longSentenceWordCount the long-sentence word-count threshold the scan used
 * @param veryLongSentenceWordCount the very-long-sentence word-count threshold the scan used
 * @param readabilityWhitelist the whitelist words the scan used
 * @param rawWatchwordList the raw watchword list
 * @param rawReadabilityWhiteLists the readability white lists echoed back, or {@code null}
 * @param rawWatchwordLists the watchword lists echoed back, or {@code null}
 * @param rawHyphenationExceptionLists the hyphenation-exception lists echoed back, or
 *     {@code null}
 */
public record ScanSettings(
        int longSentenceWordCount,
        int veryLongSentenceWordCount,
        List<String> readabilityWhitelist,
        JsonNode rawWatchwordList,
        JsonNode rawReadabilityWhiteLists,
        JsonNode rawWatchwordLists,
        JsonNode rawHyphenationExceptionLists) {
}
