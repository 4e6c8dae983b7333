package com.calvitra.systemaisettings.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The id of the settings row a save wrote. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SaveAiSettingsResponse {
	private long id;
}
