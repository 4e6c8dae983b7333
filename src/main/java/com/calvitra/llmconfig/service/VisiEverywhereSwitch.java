/*
 * Implements the capability switch for Visi Everywhere, choosing the backing store on every call
 * from llmConfigModeService.isCloud(). Outside cloud mode, reads and writes go to the global
 * setting in aiFeatureToggleService. In cloud mode they go to a per-workspace feature assignment,
 * with the workspace taken from the current ContextManager context. Reads fall back to a
 * configured default when a workspace has no stored row, while writes require a current workspace.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.common.ContextManager;
import com.calvitra.documentstore.db.tables.pojos.LlmFeatureAssignment;
import com.calvitra.entity.Context;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.repository.LlmFeatureAssignmentRepository;
import com.calvitra.systemaisettings.config.VisiEverywhereProviderProperties;
import com.calvitra.systemaisettings.service.AiFeatureToggleService;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * The one place the Visi Everywhere capability is switched. In cloud-managed mode it is a
 * per-workspace feature assignment; otherwise it is the global setting of
 * {@code aiFeatureToggleService}.
 */
@Service
@RequiredArgsConstructor
public class VisiEverywhereSwitch implements ReadOnlyCapabilitySwitch {

    private final LlmConfigModeService llmConfigModeService;
    private final LlmFeatureAssignmentRepository assignmentRepository;
    private final AiFeatureToggleService aiFeatureToggleService;
    private final VisiEverywhereProviderProperties visiEverywhereProperties;

    /**
     * In cloud-managed mode a workspace without a stored assignment uses
     * {@link VisiEverywhereProviderProperties#isDefaultEnabled()}; without a current workspace
     * the switch is off.
     */
    @Override
    public boolean isOn() {
        if (!llmConfigModeService.isCloud()) {
            return aiFeatureToggleService.isVisiEverywhereEnabled();
        }
        // There are two fallbacks: no context or workspace id gives false, and a workspace with no
        // stored assignment gives the configured default.
        return currentWorkspaceId()
                .map(workspaceId -> assignmentRepository
                        .findWorkspace(LlmFeature.VISI_EVERYWHERE, workspaceId)
                        .map(LlmFeatureAssignment::getEnabled)
                        .orElse(visiEverywhereProperties.isDefaultEnabled()))
                .orElse(false);
    }

    /** Only the cloud assignment is keyed on a workspace; the global setting is not. */
    @Override
    public Optional<Integer> decisionWorkspaceId() {
        // Uses the same branching as isOn, so callers learn which workspace, if any, a reading was
        // taken from.
        return llmConfigModeService.isCloud() ? currentWorkspaceId() : Optional.empty();
    }

    @Override
    public void set(boolean enabled, String username) {
        if (!llmConfigModeService.isCloud()) {
            aiFeatureToggleService.setVisiEverywhereEnabled(enabled, username);
            return;
        }
        // Unlike isOn, which treats a missing workspace as off, a write without a workspace throws
        // instead of picking a target.
        int workspaceId = currentWorkspaceId()
                .orElseThrow(() -> new IllegalStateException(
                        "Visi Everywhere is switched per workspace"));
        assignmentRepository.setWorkspaceEnabled(
                LlmFeature.VISI_EVERYWHERE, workspaceId, enabled, username);
    }

    private static Optional<Integer> currentWorkspaceId() {
        // A null context yields empty, and so does a context whose workspace id is null, because
        // Optional.map drops null results.
        return Optional.ofNullable(ContextManager.getContext()).map(Context::getWorkspaceId);
    }
}
