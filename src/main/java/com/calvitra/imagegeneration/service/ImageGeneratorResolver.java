/*
 * Builds a per-call image generator for the IMAGE_GENERATION feature. The gate is checked first,
 * then the feature's provider assignment, and then the factory creates a generator from that
 * provider's settings and the given timeout. The generator and its provider identity come back
 * together in a ResolvedImageGenerator, which the caller closes.
 */
package com.calvitra.imagegeneration.service;

import com.calvitra.imagegeneration.ImageCallDefaults;
import com.calvitra.imagegeneration.provider.ImageGeneratorFactory;
import com.calvitra.llmconfig.exception.LlmFeatureNotConfiguredException;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.llmusage.LlmProviderIdentity;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;

import java.time.Duration;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves the runtime image generator through the feature gate and the feature's provider
 * assignment. A new generator is built per call and owned by the returned wrapper.
 */
@Component
@RequiredArgsConstructor
public class ImageGeneratorResolver {

    private final LlmFeatureGate llmFeatureGate;
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    private final ImageGeneratorFactory imageGeneratorFactory;

    /**
     * The resolved provider's generator ready for one call, or empty when the gate hides the feature
     * or no provider is configured. The call uses the default call timeout.
     */
    public Optional<ResolvedImageGenerator> resolve() {
        return resolve(ImageCallDefaults.CALL_TIMEOUT);
    }

    /**
     * As {@link #resolve()}, but bounded to the given call timeout.
     */
    public Optional<ResolvedImageGenerator> resolve(Duration callTimeout) {
        // A gated-off feature returns empty before the provider resolver is consulted.
        if (!llmFeatureGate.isAvailable(LlmFeature.IMAGE_GENERATION)) {
            return Optional.empty();
        }
        SystemAiSettingsResolvedDto provider;
        try {
            provider = llmFeatureProviderResolver.resolve(LlmFeature.IMAGE_GENERATION);
        } catch (LlmFeatureNotConfiguredException ex) {
            return Optional.empty();
        }
        // The factory runs last, so neither empty path ever creates a client.
        return Optional.of(new ResolvedImageGenerator(
                imageGeneratorFactory.create(provider.getSettings(), callTimeout),
                LlmProviderIdentity.of(provider)));
    }
}
