/*
 * Exposes a Visi Everywhere LLM provider from vt.llm.visi-everywhere.* as an optional resolved
 * GenAI setting. The configured check, validation and settings building all go through a
 * DeploymentProviderSettings rebuilt from the properties on each call. validate() checks it once
 * at startup, and resolve() turns it into the DTO.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.systemaisettings.config.VisiEverywhereProviderProperties;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;

import jakarta.annotation.PostConstruct;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The LLM provider of a Visi Everywhere deployment, set by {@code vt.llm.visi-everywhere.*}:
 * settings resolution and validation only.
 *
 * <p>Unlike {@link VisiChatConfigLockService}, the resolved GenAI connection is always
 * enabled and streaming, and there is no RAG connection.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiEverywhereDeploymentProvider {

    /** Settings prefix of the provider configuration. */
    public static final String PREFIX = "vt.llm.visi-everywhere";

    private final VisiEverywhereProviderProperties properties;

    /**
     * Skipped entirely when no provider is configured, so an absent block is not an error. An
     * exception from the provider's validate() aborts bean creation.
     */
    @PostConstruct
    void validate() {
        if (isConfigured()) {
            settings().validate();
            log.info("Visi Everywhere provider is set by {}.* (framework={})",
                    PREFIX, settings().parseFramework());
        }
    }

    /** true when a provider is configured under {@link #PREFIX}. */
    public boolean isConfigured() {
        // Unlike VisiChatConfigLockService, this class leaves the meaning of "configured" to
        // DeploymentProviderSettings.isConfigured instead of checking fields itself.
        return settings().isConfigured();
    }

    /**
     * The provider as a resolved system AI configuration: enabled, streaming and
     * config-managed. Empty when {@code vt.llm.visi-everywhere.*} is unset.
     */
    public Optional<SystemAiSettingsResolvedDto> resolve() {
        if (!isConfigured()) {
            return Optional.empty();
        }
        // The framework is parsed once and reused for both the DTO field and the settings build,
        // so the two always agree.
        AiFramework framework = settings().parseFramework();
        SystemAiSettingsResolvedDto resolved = new SystemAiSettingsResolvedDto();
        resolved.setFramework(framework);
        resolved.setEnabled(true);
        resolved.setStreaming(true);
        resolved.setSettings(settings().build(framework));
        // No RAG fields and no default snippet count are set, so those keep whatever the DTO
        // starts with.
        resolved.setGenAiManagedByConfig(true);
        return Optional.of(resolved);
    }

    private DeploymentProviderSettings settings() {
        return new DeploymentProviderSettings(
                PREFIX,
                properties.getFramework(),
                properties.getEndpoint(),
                properties.getModel(),
                properties.getApiKey());
    }
}
