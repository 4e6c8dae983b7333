/*
 * Holds the top-level scan result as an immutable record, and Jackson ignores unknown JSON
 * properties when reading it. The record carries timing values, error fields, the detected
 * language, the ParagraphPayload list, overall statistics, the settings, and the whitelist and
 * watchword blocks. Its second constructor builds the same record without proofing findings.
 */
package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvitra.vtapi.model.ProofingFinding;

import java.util.List;

/**
 * Library-owned mirror of the scan result response body. Field names mirror upstream JSON verbatim.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ScanResultPayload(
        Long id,
        String title,
        Long created,
        Long started,
        Long completed,
        String errorCode,
        String errorMessage,
        String languageDetected,
        List<ParagraphPayload> paragraphs,
        SentenceStatsPayload stats,
        ScanSettingsPayload scanSettings,
        WhitelistResultsPayload whiteListResults,
        WatchwordResultsPayload watchwordResults,
        List<ProofingFinding> proofingFindings
) {
    /** Convenience constructor without proofing findings. */
    public ScanResultPayload(Long id, String title, Long created, Long started, Long completed, String errorCode,
            String errorMessage, String languageDetected, List<ParagraphPayload> paragraphs, SentenceStatsPayload stats,
            ScanSettingsPayload scanSettings, WhitelistResultsPayload whiteListResults,
            WatchwordResultsPayload watchwordResults) {
        // Passes null for proofingFindings, so a result built this way reports no proofing list at
        // all rather than an empty one.
        this(id, title, created, started, completed, errorCode, errorMessage, languageDetected, paragraphs, stats,
                scanSettings, whiteListResults, watchwordResults, null);
    }
}
