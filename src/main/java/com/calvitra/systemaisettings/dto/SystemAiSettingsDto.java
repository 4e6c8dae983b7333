package com.calvitra.systemaisettings.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.systemaisettings.model.AiFramework;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One {@code system_ai_settings} row as stored, and the body of the settings save and test
 * requests: the framework with its settings still as JSON (credentials encrypted at rest), the
 * switches, and the RAG decisions.
 */
@Getter
@Setter
@NoArgsConstructor
public class SystemAiSettingsDto {
	private Long id;
	private AiFramework framework;
	private boolean enabled;
	private JsonNode settings;
	private boolean streaming;
	private boolean ragEnabled;
	private RagSettings ragSettings;
	private Date createdAt;
	private Date updatedAt;
	private String createdBy;
	private String updatedBy;
}
