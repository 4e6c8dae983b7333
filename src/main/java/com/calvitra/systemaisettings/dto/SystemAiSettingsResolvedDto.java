/*
 * Mutable bean bundling the effective AI configuration: provider framework and settings, feature
 * flags, retrieval options, audit fields, and flags saying whether generative AI and retrieval
 * come from configuration. ResolvedProviderSettings treats it as usable only when framework equals
 * the settings' own framework type.
 */
package com.calvitra.systemaisettings.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvitra.systemaisettings.model.AiFramework;
import com.calvitra.systemaisettings.model.AiSettings;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SystemAiSettingsResolvedDto {
	private Long id;
	@JsonIgnore
	private Long llmConnectionId;
	private AiFramework framework;
	private boolean enabled;
	private AiSettings settings;
	private boolean streaming;
	private boolean ragEnabled;
	private RagSettings ragSettings;
	private Date createdAt;
	private Date updatedAt;
	private String createdBy;
	private String updatedBy;
	private int defaultRetrievalSnippetCount;
	private boolean genAiManagedByConfig;
	private boolean ragManagedByConfig;
}
