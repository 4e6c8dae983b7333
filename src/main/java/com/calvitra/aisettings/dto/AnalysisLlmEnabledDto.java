package com.calvitra.aisettings.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Whether an analysis feature's LLM is usable ({@code GET /genAi/analysis-llm/enabled}). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AnalysisLlmEnabledDto {
	private boolean enabled;
}
