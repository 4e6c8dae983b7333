/*
 * Reports the latest recorded capability switch for a feature, choosing the scope by deployment
 * mode. In the cloud it asks the repository for the switch of the workspace held in the
 * ContextManager context; elsewhere it asks for the workspace-free switch. Feature toggles are
 * checked before the repository is queried. While a feature is off, the result is therefore empty
 * rather than an older switch.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.model.SwitchAttribution;
import com.calvitra.llmconfig.repository.CapabilitySwitchRepository;
import com.calvitra.systemaisettings.service.AiFeatureToggleService;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Looks up the most recent capability switch for a feature in the current
 * scope.
 */
@Service
@RequiredArgsConstructor
public class CapabilitySwitchHistory {

    private final LlmConfigModeService llmConfigModeService;
    private final AiFeatureToggleService aiFeatureToggleService;
    private final CapabilitySwitchRepository capabilitySwitchRepository;

    /**
     * The newest stored switch for {@code feature}, or empty when there is
     * none or none should be reported.
     *
     * <p>In the cloud the switch of the current workspace is reported;
     * otherwise the workspace-free switch.</p>
     */
    public Optional<SwitchAttribution> lastSwitch(LlmFeature feature) {
        if (llmConfigModeService.isCloud()) {
            return lastWorkspaceSwitch(feature);
        }
        // Analysis switches are only reported while the analysis toggle is on.
        if (isAnalysis(feature) && !aiFeatureToggleService.isAnalysisToggleOn()) {
            return Optional.empty();
        }
        // A null workspace id selects the workspace-free switch.
        return capabilitySwitchRepository.findLatestSwitch(feature.getPublicName(), null);
    }

    /**
     * Checks run in order and any empty result returns at once, so the repository is only queried
     * for a reportable feature with a known workspace.
     */
    private Optional<SwitchAttribution> lastWorkspaceSwitch(LlmFeature feature) {
        if (isAnalysis(feature)) {
            // Analysis switches are not reported in the cloud.
            return Optional.empty();
        }
        if (feature == LlmFeature.VISI_CHAT && !aiFeatureToggleService.isVisiChatEnabled()) {
            // No chat switch is reported while Visi chat is disabled.
            return Optional.empty();
        }
        // Without a context there is no current workspace to report.
        return currentWorkspaceId().flatMap(workspaceId -> capabilitySwitchRepository
                .findLatestSwitch(feature.getPublicName(), workspaceId));
    }

    /**
     * The two analysis features share one rule: reported only outside the cloud, and there only
     * while the analysis toggle is on.
     */
    private static boolean isAnalysis(LlmFeature feature) {
        return feature == LlmFeature.TECHNICAL_ALIGNMENT || feature == LlmFeature.PROPOSAL_OUTLINE;
    }

    /**
     * Empty when no context is bound or its workspace id is null, because map turns a null id into
     * empty; the cloud lookup then returns empty as well.
     */
    private static Optional<Integer> currentWorkspaceId() {
        return Optional.ofNullable(ContextManager.getContext()).map(Context::getWorkspaceId);
    }
}
