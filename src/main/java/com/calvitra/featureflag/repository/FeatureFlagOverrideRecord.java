/*
 * A stored override of a feature flag (feature_flag_overrides row).
 */
package com.calvitra.featureflag.repository;

import java.time.OffsetDateTime;

public record FeatureFlagOverrideRecord(String publicName, boolean enabled, OffsetDateTime updatedAt,
                                        String updatedBy) {
}
