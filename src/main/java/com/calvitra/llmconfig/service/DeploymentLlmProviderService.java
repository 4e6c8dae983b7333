/*
 * Builds the list of deployment-level LLM providers that is returned as connection responses. Four
 * source methods each turn resolved AI settings into an optional DeploymentProvider. listProviders
 * merges these by ProviderIdentity, in the order Visi Chat, Visi Everywhere, analysis, image
 * generation. It then removes features that have their own assignment and converts each entry to
 * an LlmConnectionResponse. Health checks are held as suppliers and run only during that final
 * conversion, once per merged entry, using the supplier of the first source that produced the
 * identity.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.llmconfig.dto.LlmConnectionResponse;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.model.LlmModality;
import com.calvitra.llmhealth.LlmHealthService;
import com.calvitra.llmhealth.LlmHealthStatus;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;
import com.calvitra.systemaisettings.service.VisiChatConfigLockService;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class DeploymentLlmProviderService {

	/**
	 * These two values fill the response's test status: SUCCESS when the health check reports
	 * available, FAILED otherwise.
	 */
	private static final String TEST_STATUS_SUCCESS = "SUCCESS";
	private static final String TEST_STATUS_FAILED  = "FAILED";

	private final SystemAiSettingsService      systemAiSettingsService;
	private final VisiChatConfigLockService    visiChatConfigLockService;
	private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
	private final LlmHealthService             llmHealthService;
	private final LlmFeatureProviderResolver   llmFeatureProviderResolver;
	private final FeatureFlagService           featureFlagService;

	/**
	 * Lists the providers configured for the deployment, merged by identity,
	 * each with the features that still fall back to it and a health check.
	 */
	public List<LlmConnectionResponse> listProviders() {
		// A LinkedHashMap keeps entries in first-seen order, so the output follows the order of
		// the source calls below.
		Map<ProviderIdentity, DeploymentProvider> providers = new LinkedHashMap<>();

		// The order of these calls matters: the first source with a given identity keeps its
		// health check, and its non-null region and auth method win.
		visiChatProvider().ifPresent(p -> merge(providers, p));
		visiEverywhereProvider().ifPresent(p -> merge(providers, p));
		analysisProvider().ifPresent(p -> merge(providers, p));
		imageGenerationProvider().ifPresent(p -> merge(providers, p));

		// Each provider's health supplier is invoked here, once per merged entry. A provider whose
		// features all have their own assignments is still returned, with an empty feature list
		// and a count of 0.
		return providers.values().stream()
				.map(this::withFallbackFeaturesOnly)
				.map(this::toResponse)
				.toList();
	}

	/**
	 * Drops any feature that has its own provider assignment, leaving only the
	 * features that still fall back to this deployment provider.
	 */
	private DeploymentProvider withFallbackFeaturesOnly(DeploymentProvider provider) {
		// For example, if a provider serves Proposal Outline and Technical Alignment and only
		// Technical Alignment has an assignment, just Proposal Outline remains.
		List<String> fallbackFeatures = provider.features().stream()
				.filter(this::fallsBackToDeployment)
				.toList();
		return new DeploymentProvider(provider.identity(), provider.region(), provider.authMethod(),
				fallbackFeatures, provider.health());
	}

	private boolean fallsBackToDeployment(String featurePublicName) {
		// A public name that LlmFeature does not recognise yields an empty Optional, so that name
		// is dropped.
		return LlmFeature.fromPublicName(featurePublicName)
				.map(feature -> !llmFeatureProviderResolver.hasAssignment(feature))
				.orElse(false);
	}

	/**
	 * Providers with the same identity are merged into one entry listing all
	 * their features; the first known region and auth method are kept.
	 */
	private void merge(Map<ProviderIdentity, DeploymentProvider> providers, DeploymentProvider incoming) {
		// Example: if Visi Chat and the analysis provider share framework, model and endpoint, the
		// result lists Visi Chat, Proposal Outline and Technical Alignment. It takes its region
		// from the analysis entry, because Visi Chat's is null, and keeps Visi Chat's health
		// check.
		providers.merge(incoming.identity(), incoming, (existing, added) -> {
			List<String> features = new ArrayList<>(existing.features());
			features.addAll(added.features());
			return new DeploymentProvider(existing.identity(),
					firstNonNull(existing.region(), added.region()),
					firstNonNull(existing.authMethod(), added.authMethod()),
					features, existing.health());
		});
	}

	private static String firstNonNull(String primary, String fallback) {
		return primary != null ? primary : fallback;
	}

	/**
	 * Both the framework and the settings are dereferenced by the callers, so an entry missing
	 * either is skipped rather than listed.
	 */
	private static boolean hasProvider(SystemAiSettingsResolvedDto resolved) {
		return resolved != null && resolved.getFramework() != null && resolved.getSettings() != null;
	}

	/*
	 * Visi Chat's deployment provider.
	 */
	private Optional<DeploymentProvider> visiChatProvider() {
		// This may be null when resolution threw; hasProvider then rejects it.
		SystemAiSettingsResolvedDto resolved = visiChatSettings();
		if (!hasProvider(resolved)) {
			return Optional.empty();
		}
		AiSettings settings = resolved.getSettings();
		ProviderIdentity identity = ProviderIdentity.text(
				resolved.getFramework().name(), settings.getModel(), AiSettingsFields.endpointOf(settings));
		// Text chat sources carry no region. A later source with the same identity can supply one
		// through merge.
		return Optional.of(new DeploymentProvider(identity, null, AiSettingsFields.authMethodOf(settings),
				List.of(LlmFeature.VISI_CHAT.getPublicName()),
				() -> llmHealthService.checkSystemChatHealth(resolved)));
	}

	/*
	 * Visi Everywhere's fallback provider, only listed while its feature flag
	 * is enabled.
	 */
	private Optional<DeploymentProvider> visiEverywhereProvider() {
		// The flag is checked first, so the fallback resolver is not called while the flag is off.
		if (!featureFlagService.isEnabled(FeatureFlag.VISI_EVERYWHERE)) {
			return Optional.empty();
		}
		SystemAiSettingsResolvedDto resolved = llmFeatureProviderResolver.resolveVisiEverywhereFallback().orElse(null);
		if (!hasProvider(resolved)) {
			return Optional.empty();
		}
		AiSettings settings = resolved.getSettings();
		ProviderIdentity identity = ProviderIdentity.text(
				resolved.getFramework().name(), settings.getModel(), AiSettingsFields.endpointOf(settings));
		return Optional.of(new DeploymentProvider(identity, null, AiSettingsFields.authMethodOf(settings),
				List.of(LlmFeature.VISI_EVERYWHERE.getPublicName()),
				() -> llmHealthService.checkHealth(LlmFeature.VISI_EVERYWHERE)));
	}

	/**
	 * Resolves Visi Chat's deployment settings: the system settings first, then
	 * the deployment Visi Chat settings, then the config-managed settings when
	 * GenAI is managed by config. Returns null if resolution fails.
	 */
	private SystemAiSettingsResolvedDto visiChatSettings() {
		try {
			SystemAiSettingsResolvedDto resolved = systemAiSettingsService.getSystemAiSettings();
			if (!hasProvider(resolved)) {
				resolved = systemAiSettingsService.getDeploymentVisiChatSettings();
			}
			// The config-managed settings are tried only when neither the system settings nor the
			// deployment Visi Chat settings give a framework and settings.
			if (!hasProvider(resolved) && visiChatConfigLockService.isGenAiManagedByConfig()) {
				resolved = visiChatConfigLockService.buildResolved(0);
			}
			return resolved;
		} catch (RuntimeException ex) {
			// Only the exception class name is logged. Returning null hides the Visi Chat entry
			// instead of failing the whole list.
			log.warn("Could not resolve the deployment Visi provider: {}", ex.getClass().getSimpleName());
			return null;
		}
	}

	/*
	 * Technical Alignment and Proposal Outline share the configured analysis
	 * provider.
	 */
	private Optional<DeploymentProvider> analysisProvider() {
		if (!configuredLlmProviderResolver.isConfigured()) {
			return Optional.empty();
		}
		// This path skips hasProvider and dereferences the framework directly, relying on
		// isConfigured having returned true. The settings may still be null, hence the guards
		// below.
		SystemAiSettingsResolvedDto resolved = configuredLlmProviderResolver.resolve();
		AiSettings settings = resolved.getSettings();
		ProviderIdentity identity = ProviderIdentity.text(
				resolved.getFramework().name(),
				settings == null ? null : settings.getModel(),
				settings == null ? null : AiSettingsFields.endpointOf(settings));
		return Optional.of(new DeploymentProvider(identity,
				configuredLlmProviderResolver.getRegionOrNull(),
				settings == null ? null : AiSettingsFields.authMethodOf(settings),
				List.of(LlmFeature.PROPOSAL_OUTLINE.getPublicName(),
						LlmFeature.TECHNICAL_ALIGNMENT.getPublicName()),
				llmHealthService::checkConfiguredAnalysisHealth));
	}

	/*
	 * Image Generation's fallback provider, identified as an image provider.
	 */
	private Optional<DeploymentProvider> imageGenerationProvider() {
		SystemAiSettingsResolvedDto resolved = llmFeatureProviderResolver.resolveImageGenerationFallback().orElse(null);
		if (!hasProvider(resolved)) {
			return Optional.empty();
		}
		AiSettings settings = resolved.getSettings();
		// The IMAGE modality keeps this entry separate from any text provider with the same
		// framework, model and endpoint.
		ProviderIdentity identity = new ProviderIdentity(
				resolved.getFramework().name(), settings.getModel(), AiSettingsFields.endpointOf(settings),
				LlmModality.IMAGE);
		return Optional.of(new DeploymentProvider(identity,
				AiSettingsFields.regionOf(settings), AiSettingsFields.authMethodOf(settings),
				List.of(LlmFeature.IMAGE_GENERATION.getPublicName()),
				() -> llmHealthService.checkHealth(LlmFeature.IMAGE_GENERATION)));
	}

	private LlmConnectionResponse toResponse(DeploymentProvider provider) {
		ProviderIdentity identity = provider.identity();
		// The health check runs synchronously here, so the cost of listing grows with the number
		// of merged providers.
		LlmHealthStatus health = provider.health().get();
		return new LlmConnectionResponse(
				null,
				ProviderDisplayName.of(identity.framework(), identity.model()),
				identity.framework(),
				identity.endpoint(),
				identity.model(),
				provider.region(),
				provider.authMethod(),
				null,
				false,
				provider.features().size(),
				provider.features(),
				health.available() ? TEST_STATUS_SUCCESS : TEST_STATUS_FAILED,
				null,
				health.checkedAt() == null ? null : health.checkedAt().atOffset(ZoneOffset.UTC),
				null,
				null,
				true,
				false,
				false,
				identity.modality().name());
	}

	/**
	 * Record equality over all four components is the merge key; null components match only null.
	 */
	private record ProviderIdentity(String framework, String model, String endpoint, LlmModality modality) {

		static ProviderIdentity text(String framework, String model, String endpoint) {
			return new ProviderIdentity(framework, model, endpoint, LlmModality.TEXT);
		}
	}

	/**
	 * Features, region, auth method and the health supplier are not part of the identity, so
	 * entries that differ only in these are merged.
	 */
	private record DeploymentProvider(ProviderIdentity identity, String region, String authMethod,
			List<String> features, Supplier<LlmHealthStatus> health) {}
}
