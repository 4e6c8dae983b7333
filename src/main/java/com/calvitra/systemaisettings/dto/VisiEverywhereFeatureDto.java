/*
 * Builder-made record of feature toggle, instance AI state, audit and connection status; boxed
 * connectionAvailable may be null.
 */
package com.calvitra.systemaisettings.dto;

import java.time.LocalDateTime;

import lombok.Builder;

@Builder
public record VisiEverywhereFeatureDto(
		boolean enabled,
		boolean instanceAiEnabled,
		String updatedBy,
		LocalDateTime updatedAt,
		String provider,
		Boolean connectionAvailable,
		String connectionMessage) {
}
