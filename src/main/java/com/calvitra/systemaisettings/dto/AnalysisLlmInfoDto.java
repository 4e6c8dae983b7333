package com.calvitra.systemaisettings.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The analysis LLM set in deployment configuration (never its credential), whether it is healthy
 * ({@code enabled}) and whether the admin switch is on ({@code adminEnabled}).
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AnalysisLlmInfoDto {
	private boolean configured;
	private String framework;
	private String model;
	private String endpoint;
	private boolean enabled;
	private boolean adminEnabled;
}
