/*
 * Carries one document's scan summary (stats, thresholds, word-list results and markup) as a
 * Lombok bean with getters, setters and a builder.
 */
package com.calvitra.nextgen.dto.scoring;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocSummaryResponseDto {
    /**
     * Primitive fields default to false or zero when the builder or the no-args constructor leaves
     * them unset.
     */
    private boolean settingsUpdated;

    private boolean acronymSettingsUpdated;

    private DocWhiteListResultsDto whiteListResults;

    private long scanId;

    private DocScanStatsDto scanStats;

    /**
     * As a Boolean wrapper this stays null when unset, and Lombok names its getter getIsRevision.
     */
    private Boolean isRevision;

    private String language;

    private String title;

    private DocScanDateDto scanDate;

    private String xhtml;

    private Boolean isOriginal;

    private DocThresholdsDto thresholds;

    private DocWatchWordResultsDto watchWordResults;

    private boolean revisionExists;

    private int documentId;

    private DocScanStatsDerivedDto scanStatsDerived;

    private int paragraphCount;

    private DocStyleGuideDto styleGuide;
}
