/*
 * Holds the full result of one scan. ScanResultMapper builds it from the response payload. Jackson
 * ignores unknown properties when it reads this record. warning is an Optional, so an absent
 * notice is an empty Optional rather than null. A second constructor serves callers without
 * proofing findings by passing an empty list.
 */
package com.calvitra.vtapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Optional;

/**
 * The full readability/issue results for one submitted scan.
 *
 * <p>The check fields ({@code settings}, {@code whitelist}, {@code watchwords}) may be
 * {@code null} when the response doesn't include them.
 *
 * @param scanId the vendor's scan identifier for this result
 * @param title a display title for the document, or {@code null}
 * @param language the detected document language
 * @param timings the lifecycle timestamps for this vendor scan
 * @param stats whole-document readability statistics
 * @param paragraphs per-paragraph results; empty when there are none
 * @param settings the settings the scan used, or {@code null}
 * @param whitelist the whitelist matches, or {@code null}
 * @param watchwords the watchword matches, or {@code null}
 * @param warning a non-fatal notice, if the vendor emitted one
 * @param proofingFindings document-wide proofing findings; empty when there are none
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ScanResult(
        long scanId,
        String title,
        String language,
        ScanTimings timings,
        SentenceStats stats,
        List<ParagraphAnalysis> paragraphs,
        ScanSettings settings,
        WhitelistSummary whitelist,
        WatchwordSummary watchwords,
        Optional<ScanWarning> warning,
        List<ProofingFinding> proofingFindings) {

    /**
     * Compatibility constructor for callers that do not pass proofing findings.
     *
     * @param scanId the vendor's scan identifier for this result
     * @param title a display title for the document, or {@code null}
     * @param language the detected document language
     * @param timings the lifecycle timestamps for this vendor scan
     * @param stats whole-document readability statistics
     * @param paragraphs per-paragraph results; empty when there are none
     * @param settings the settings the scan used, or {@code null}
     * @param whitelist the whitelist matches, or {@code null}
     * @param watchwords the watchword matches, or {@code null}
     * @param warning a non-fatal notice, if the vendor emitted one
     */
    public ScanResult(
            long scanId,
            String title,
            String language,
            ScanTimings timings,
            SentenceStats stats,
            List<ParagraphAnalysis> paragraphs,
            ScanSettings settings,
            WhitelistSummary whitelist,
            WatchwordSummary watchwords,
            Optional<ScanWarning> warning) {
        // Delegates with List.of(), so proofingFindings is never null on this path. paragraphs and
        // the other components are stored as passed, with no null normalization here, unlike the
        // empty lists ScanResultMapper supplies.
        this(scanId, title, language, timings, stats, paragraphs, settings, whitelist,
                watchwords, warning, List.of());
    }
}
