package com.calvitra.vtapi.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Whitelist match results for the whole document.
 *
 * @param totalOccurrences the total number of whitelist-term matches
 * @param rawWordsFound the matched words, forwarded as is
 * @param statsExcludingWhitelist the whole-document readability stats without the
 *     whitelist, or {@code null}
 * @param rawWordsFoundByList the matched words grouped by list, or {@code null}
 */
public record WhitelistSummary(
        int totalOccurrences,
        JsonNode rawWordsFound,
        SentenceStats statsExcludingWhitelist,
        JsonNode rawWordsFoundByList) {}
