/*
 * Mutable detail view of a style guide: its summary, readability thresholds, lock holder, checks
 * and language options.
 */
package com.calvitra.styleguide.dto;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StyleGuideDetails {

    /**
     * The summary's properties are written at the top level of this object's JSON, not nested
     * under a summary key.
     */
    @JsonUnwrapped
    private StyleGuideSummary summary;
    private ReadabilityThresholdSettings thresholds;
    private String lockedBy;
    @Builder.Default
    private List<ProofingCheckSetting> checks = new ArrayList<>();
    @Builder.Default
    private List<DocumentLanguageOption> languageOptions = new ArrayList<>();
}
