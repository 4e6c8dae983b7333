/*
 * Serves two GET endpoints under /genAi that report which AI features are available. /enabled
 * combines the Visi chat gate, the Collections (RAG) setting and a configuration flag into one
 * AiSettingsDto, and it is one of the bearer-reachable add-in routes. /analysis-llm/enabled
 * resolves a named analysis feature and reports it enabled only if both its feature gate and a
 * live health check pass.
 */
package com.calvitra.aisettings.controller;

import com.calvitra.aisettings.dto.AiSettingsDto;
import com.calvitra.aisettings.dto.AnalysisLlmEnabledDto;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.CollectionsSettingsService;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmhealth.LlmHealthService;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/genAi")
@RequiredArgsConstructor
public class AiSettingsController {

	/** Default analysis feature for the analysis LLM availability check. */
	private static final String TECHNICAL_ALIGNMENT_FEATURE = "technical-alignment";

	private final SystemAiSettingsService systemAiSettingsService;

	private final LlmHealthService llmHealthService;

	private final LlmFeatureGate llmFeatureGate;

	/** Per-tenant Collections (RAG) settings. */
	private final CollectionsSettingsService collectionsSettingsService;

	/**
	 * Read from configuration and false when the property is absent. It is reported as-is, whether
	 * or not AI is enabled.
	 */
	@Value("${calvitra.sharepoint.download.enabled:false}")
	private boolean sharepointDownloadEnabled;

	@GetMapping("/enabled")
	public ResponseEntity<AiSettingsDto> isGenAiEnabled() {
		// RAG (Collections) is only reported on when Visi chat is offered.
		boolean aiEnabled = llmFeatureGate.isVisiChatOffered();
		// The && short-circuits, so when chat is not offered neither settings service is consulted
		// and ragEnabled is false.
		boolean ragEnabled = aiEnabled && isCollectionsOn();

		AiSettingsDto userSettings = AiSettingsDto.builder()
				.enabled(aiEnabled)
				.ragEnabled(ragEnabled)
				.sharepointDownloadEnabled(sharepointDownloadEnabled)
				.build();
		return ResponseEntity.ok(userSettings);
	}

	/**
	 * Uses the per-tenant Collections setting where it applies, otherwise the
	 * system AI settings' RAG flag.
	 */
	private boolean isCollectionsOn() {
		if (collectionsSettingsService.appliesHere()) {
			return collectionsSettingsService.isEffectivelyEnabled();
		}
		// Reached only when the per-tenant Collections setting does not apply; a null result
		// counts as RAG off.
		SystemAiSettingsResolvedDto aiSettings = systemAiSettingsService.getSystemAiSettings();
		return aiSettings != null && aiSettings.isRagEnabled();
	}

	/**
	 * Whether an analysis feature (default {@code technical-alignment}) is
	 * available and its LLM passes a health check. Visi chat is rejected as an
	 * unknown analysis feature.
	 */
	@GetMapping("/analysis-llm/enabled")
	public ResponseEntity<AnalysisLlmEnabledDto> isAnalysisLlmEnabled(
			@RequestParam(defaultValue = TECHNICAL_ALIGNMENT_FEATURE) String feature) {
		// With no feature parameter, the name technical-alignment is used. A name that resolves to
		// nothing, or to VISI_CHAT, raises an IllegalArgumentException instead of an enabled=false
		// reply. The health check below runs only when the feature gate passes, because && stops
		// at the first false.
		LlmFeature analysisFeature = LlmFeature.fromPublicName(feature)
				.filter(candidate -> candidate != LlmFeature.VISI_CHAT)
				.orElseThrow(() -> new IllegalArgumentException("Unknown analysis feature: " + feature));

		// Both the feature gate and the health check must pass.
		boolean enabled = llmFeatureGate.isAvailable(analysisFeature)
				&& llmHealthService.checkHealth(analysisFeature).available();
		return ResponseEntity.ok(AnalysisLlmEnabledDto.builder()
				.enabled(enabled)
				.build());
	}
}
