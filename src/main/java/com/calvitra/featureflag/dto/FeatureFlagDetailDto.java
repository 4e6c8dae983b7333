/*
 * One feature flag as the feature-flag administration shows it: its default, its resolved state,
 * where that comes from and, for an override, who set it and when.
 */
package com.calvitra.featureflag.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FeatureFlagDetailDto {

    private String publicName;
    private boolean defaultEnabled;
    private boolean resolved;
    private FeatureFlagSource source;
    private OffsetDateTime updatedAt;
    private String updatedBy;
}
