/*
 * Decides whether each capability is available by combining its provider assignment, its toggles
 * or stored switch, the routing mode and the system AI settings. In most rules an existing
 * assignment row decides first, and the toggles or switches matter only when no row exists. The
 * class holds no state of its own, and every call reads through the resolver and services.
 * LlmFeatureAssignmentService calls isAvailable before and after each change to decide whether to
 * sweep.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.AiFeatureToggleService;
import com.calvitra.systemaisettings.service.SystemAiSettingsService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Answers whether a capability is available, from its assignment, its switches and whether a
 * provider is configured.
 */
@Service
@RequiredArgsConstructor
public class LlmFeatureGate {

    private final AiFeatureToggleService aiFeatureToggleService;
    private final LlmFeatureProviderResolver providerResolver;
    private final SystemAiSettingsService systemAiSettingsService;
    private final LlmRoutingMode routingMode;
    private final VisiEverywhereSwitch visiEverywhereSwitch;
    private final ImageGenerationSwitch imageGenerationSwitch;

    /** Whether the capability is currently available. */
    public boolean isAvailable(LlmFeature feature) {
        // Exhaustive enum switch: a newly added LlmFeature must force a decision here.
        return switch (feature) {
            case VISI_CHAT -> isVisiChatAvailable();
            case VISI_EVERYWHERE -> isSwitchedCapabilityAvailable(feature, visiEverywhereSwitch);
            case IMAGE_GENERATION -> isImageGenerationAvailable();
            // Both analysis capabilities share one rule, parameterised by the feature.
            case TECHNICAL_ALIGNMENT, PROPOSAL_OUTLINE -> isAnalysisAvailable(feature);
        };
    }

    /**
     * An assignment decides on its own; without one, a configured provider and the stored switch
     * are both required.
     */
    private boolean isSwitchedCapabilityAvailable(LlmFeature feature, ReadOnlyCapabilitySwitch capabilitySwitch) {
        // An assignment that exists but is disabled makes the capability unavailable, even with
        // the stored switch on.
        if (providerResolver.hasAssignment(feature)) {
            return providerResolver.hasEnabledAssignment(feature);
        }
        // Without an assignment, both conditions are required. For example, switch on with no
        // provider configured gives false.
        return providerResolver.isConfigured(feature) && capabilitySwitch.isOn();
    }

    /**
     * Once a provider is assigned, image generation needs an enabled assignment whose connection
     * last tested successfully; the switch only matters when nothing is assigned.
     */
    private boolean isImageGenerationAvailable() {
        if (providerResolver.hasAssignment(LlmFeature.IMAGE_GENERATION)) {
            // An enabled assignment still fails when the connection's last test status is anything
            // but SUCCESS or is absent, because an empty Optional makes isPresent false.
            return providerResolver.hasEnabledAssignment(LlmFeature.IMAGE_GENERATION)
                    && providerResolver.assignedConnectionTestStatus(LlmFeature.IMAGE_GENERATION)
                            .filter("SUCCESS"::equals).isPresent();
        }
        // Reached only when no assignment exists, so the helper's own hasAssignment check is false
        // and it falls to configured-and-switch-on.
        return isSwitchedCapabilityAvailable(LlmFeature.IMAGE_GENERATION, imageGenerationSwitch);
    }

    /**
     * With an assignment, availability depends only on a provider being configured; without one,
     * the analysis toggle and the feature toggle must also be on.
     */
    private boolean isAnalysisAvailable(LlmFeature feature) {
        if (providerResolver.hasAssignment(feature)) {
            return providerResolver.isConfigured(feature);
        }
        // Short-circuits in order: the provider check runs only when both toggles are on.
        return aiFeatureToggleService.isAnalysisToggleOn()
                && aiFeatureToggleService.isFeatureOn(feature)
                && providerResolver.isConfigured(feature);
    }

    /**
     * Whether the Visi capability should be offered (not hidden) given the current assignment and
     * routing mode.
     */
    public boolean isVisiChatOffered() {
        // Same assignment precedence as isVisiChatAvailable. Without an assignment, however, only
        // the routing mode and the system settings' enabled flag are checked, not the toggles.
        if (providerResolver.hasAssignment(LlmFeature.VISI_CHAT)) {
            return providerResolver.hasEnabledAssignment(LlmFeature.VISI_CHAT);
        }
        if (!routingMode.allowsFallback()) {
            return false;
        }
        SystemAiSettingsResolvedDto settings = systemAiSettingsService.getSystemAiSettings();
        // A null settings object means not offered.
        return settings != null && settings.isEnabled();
    }

    /** Whether a capability has any assignment row. */
    public boolean isAssigned(LlmFeature feature) {
        return providerResolver.hasAssignment(feature);
    }

    /** Whether the routing mode allows falling back when no assignment exists. */
    public boolean allowsFallback() {
        return routingMode.allowsFallback();
    }

    /**
     * Visi chat availability: an assignment decides on its own; without one, fallback must be
     * allowed and Visi chat must be enabled in both the toggles and the system AI settings.
     */
    private boolean isVisiChatAvailable() {
        if (providerResolver.hasAssignment(LlmFeature.VISI_CHAT)) {
            return providerResolver.hasEnabledAssignment(LlmFeature.VISI_CHAT);
        }
        // All three are required when nothing is assigned. When fallback is not allowed, the
        // toggle and system settings are not consulted.
        return routingMode.allowsFallback()
                && aiFeatureToggleService.isVisiChatEnabled()
                && systemAiSettingsService.isVisiChatEffectivelyEnabled();
    }
}
