package com.calvitra.aisettings.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Which AI features the signed-in user can use right now ({@code GET /genAi/enabled}). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AiSettingsDto {
	private boolean enabled;
	private boolean ragEnabled;
	private boolean sharepointDownloadEnabled;
}
