/*
 * Lombok-generated mutable holder grouping readability threshold settings, whitelist hits and an
 * issue count, built through its builder or either constructor.
 */
package com.calvitra.dto;

import com.calvitra.settings.dto.ReadabilityThresholdSettings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReadabilitySummary {
    ReadabilityThresholdSettings thresholdSettings;
    ReadabilityWhitelistHits whitelistHits;
    Integer issuesCount;

}
