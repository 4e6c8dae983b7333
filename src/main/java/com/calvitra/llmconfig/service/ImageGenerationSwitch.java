/*
 * Reads and sets whether image generation is on. In cloud mode this is decided per workspace,
 * using the current request context's workspace assignment and falling back to the configured
 * default when no assignment exists. Outside cloud mode, a single deployment-wide toggle is used.
 * All three methods branch on isCloud in the same way.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.common.ContextManager;
import com.calvitra.documentstore.db.tables.pojos.LlmFeatureAssignment;
import com.calvitra.entity.Context;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.repository.LlmFeatureAssignmentRepository;
import com.calvitra.systemaisettings.config.ImageGenerationProviderProperties;
import com.calvitra.systemaisettings.service.AiFeatureToggleService;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ImageGenerationSwitch implements ReadOnlyCapabilitySwitch {

	private final LlmConfigModeService llmConfigModeService;
	private final LlmFeatureAssignmentRepository assignmentRepository;
	private final AiFeatureToggleService aiFeatureToggleService;
	private final ImageGenerationProviderProperties imageGenerationProperties;

	@Override
	public boolean isOn() {
		// Outside cloud mode the workspace context is never consulted.
		if (!llmConfigModeService.isCloud()) {
			return aiFeatureToggleService.isImageGenerationEnabled();
		}
		// Cloud: the current workspace's assignment, else the configured
		// default; off when there is no workspace.
		return currentWorkspaceId()
				.map(workspaceId -> assignmentRepository
						.findWorkspace(LlmFeature.IMAGE_GENERATION, workspaceId)
						.map(LlmFeatureAssignment::getEnabled)
						.orElse(imageGenerationProperties.isDefaultEnabled()))
				.orElse(false);
	}

	@Override
	public Optional<Integer> decisionWorkspaceId() {
		// Cloud only: switched per workspace.
		return llmConfigModeService.isCloud()
				? currentWorkspaceId()
				: Optional.empty();
	}

	/**
	 * Cloud: sets the current workspace's assignment; otherwise sets the
	 * deployment-wide image generation toggle.
	 */
	@Override
	public void set(boolean enabled, String username) {
		if (!llmConfigModeService.isCloud()) {
			aiFeatureToggleService.setImageGenerationEnabled(enabled, username);
			return;
		}
		// Unlike isOn, which reports off without a workspace, setting the switch in cloud mode
		// fails with IllegalStateException when there is no workspace.
		int workspaceId = currentWorkspaceId()
				.orElseThrow(() -> new IllegalStateException("Image Generation is switched per workspace"));
		assignmentRepository.setWorkspaceEnabled(
				LlmFeature.IMAGE_GENERATION, workspaceId, enabled, username);
	}

	private static Optional<Integer> currentWorkspaceId() {
		// A null context, or a context whose workspace id is null, both give an empty Optional.
		return Optional.ofNullable(ContextManager.getContext()).map(Context::getWorkspaceId);
	}
}
