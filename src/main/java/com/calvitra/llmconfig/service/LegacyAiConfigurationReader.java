/*
 * Gathers the three legacy sources into one LegacyAiConfiguration, turning each into a
 * LegacyProvider or null. Every provider is converted the same way: the framework enum name, plus
 * the model, endpoint, auth method and credential taken from its AiSettings, plus any validation
 * message, so an invalid setting is carried as data and read() does not fail on it. Only the
 * analysis provider is given a region.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.llmconfig.model.LegacyAiConfiguration;
import com.calvitra.llmconfig.model.LegacyProvider;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiSettings;
import com.calvitra.systemaisettings.service.AiFeatureToggleService;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;
import com.calvitra.systemaisettings.service.VisiEverywhereDeploymentProvider;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Reads the server's legacy provider config.
 *
 * <p>These are three separate sources:
 *
 * <ul>
 *   <li><b>Visi Chat</b> — the system AI settings, plus its toggle.</li>
 *   <li><b>Visi Everywhere</b> — the deployment resolved by {@code VisiEverywhereDeploymentProvider}.</li>
 *   <li><b>Analysis</b> — the configured provider, plus its toggle.</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class LegacyAiConfigurationReader {

    private final SystemAiSettingsService systemAiSettingsService;
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
    private final AiFeatureToggleService aiFeatureToggleService;
    private final VisiEverywhereDeploymentProvider visiEverywhereDeploymentProvider;

    public LegacyAiConfiguration read() {
        // Java evaluates these arguments left to right, so the sources are read in this order; the
        // Visi Chat switch needs both the toggle and the effective check, while Visi Everywhere
        // has no switch here.
        return new LegacyAiConfiguration(
                readVisiChat(),
                aiFeatureToggleService.isVisiChatEnabled()
                        && systemAiSettingsService.isVisiChatEffectivelyEnabled(),
                readAnalysis(),
                aiFeatureToggleService.isAnalysisToggleOn(),
                readVisiEverywhere());
    }

    /** {@code null} when no deployment is configured at all. */
    private LegacyProvider readVisiEverywhere() {
        // No region is carried for this deployment.
        return visiEverywhereDeploymentProvider.resolve()
                .map(settings -> toLegacyProvider(settings, null))
                .orElse(null);
    }

    /**
     * The system AI settings, or {@code null} when none are stored or they lack a framework or
     * settings.
     */
    private LegacyProvider readVisiChat() {
        SystemAiSettingsResolvedDto settings = systemAiSettingsService.getSystemAiSettings();
        // toLegacyProvider dereferences both the framework and the settings, so either being null
        // yields no provider rather than a NullPointerException.
        return (settings == null || settings.getFramework() == null || settings.getSettings() == null)
                ? null
                : toLegacyProvider(settings, null);
    }

    /** The configured analysis provider, or null when none is configured. */
    private LegacyProvider readAnalysis() {
        // The region lookup sits inside the map lambda, so it is made only when a provider
        // resolves.
        return configuredLlmProviderResolver.resolveAsConfigured()
                .map(settings -> toLegacyProvider(settings, configuredLlmProviderResolver.getRegionOrNull()))
                .orElse(null);
    }

    /**
     * The region is passed in because it is not read from AiSettings; every caller here passes
     * null except readAnalysis.
     */
    private static LegacyProvider toLegacyProvider(SystemAiSettingsResolvedDto resolved, String region) {
        AiSettings settings = resolved.getSettings();
        // The framework is stored by its enum constant name.
        return new LegacyProvider(
                resolved.getFramework().name(),
                settings.getModel(),
                AiSettingsFields.endpointOf(settings),
                region,
                AiSettingsFields.authMethodOf(settings),
                AiSettingsFields.credentialOf(settings),
                problemOf(settings));
    }

    /**
     * The validation message when the settings fail their own validation, else {@code null}.
     * The problem is recorded rather than thrown.
     */
    private static String problemOf(AiSettings settings) {
        try {
            // Only IllegalArgumentException is turned into a problem message; any other exception
            // from validate propagates out of read().
            settings.validate();
            return null;
        } catch (IllegalArgumentException ex) {
            return ex.getMessage();
        }
    }
}
