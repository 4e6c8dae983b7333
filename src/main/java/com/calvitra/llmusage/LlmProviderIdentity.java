/*
 * Identifies the provider a call is metered against. Only the framework is mandatory, since the
 * normalizer is selected by it; model and connection id may be null.
 */
package com.calvitra.llmusage;

import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.model.AiFramework;

/**
 * Which provider call is being metered: framework, model and connection id.
 */
public record LlmProviderIdentity(AiFramework framework, String model, Long connectionId) {

    public LlmProviderIdentity {
        if (framework == null) {
            throw new IllegalArgumentException("framework is required");
        }
    }

    /**
     * Snapshots the provider from the resolved settings the chat model was built
     * with. The snapshot and its framework are required; the model may be absent.
     */
    public static LlmProviderIdentity of(SystemAiSettingsResolvedDto resolvedSnapshot) {
        if (resolvedSnapshot == null || resolvedSnapshot.getFramework() == null) {
            throw new IllegalArgumentException(
                    "The resolved provider snapshot that builds the model is required");
        }
        // Missing settings leave the model null instead of failing, so a snapshot that has only a
        // framework still yields an identity.
        String model = resolvedSnapshot.getSettings() == null
                ? null : resolvedSnapshot.getSettings().getModel();
        return new LlmProviderIdentity(
                resolvedSnapshot.getFramework(),
                model,
                resolvedSnapshot.getLlmConnectionId());
    }
}
