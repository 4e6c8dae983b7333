package com.calvitra.systemaisettings.dto;

import java.time.LocalDateTime;

/**
 * Snapshot of an instance-level AI feature toggle.
 */
public record AiFeatureStateDto(
		String feature,
		boolean enabled,
		String updatedBy,
		LocalDateTime updatedAt) {
}
