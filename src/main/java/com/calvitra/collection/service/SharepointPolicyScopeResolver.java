package com.calvitra.collection.service;

import com.calvitra.collection.domain.SharepointPolicyScope;
import com.calvitra.common.ContextManagerService;
import com.calvitra.llmconfig.service.LlmConfigModeService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Which scope SharePoint settings and site policies belong to: each workspace in cloud mode, the
 * whole installation on premise.
 */
@Service
@RequiredArgsConstructor
public class SharepointPolicyScopeResolver {

	private final ContextManagerService contextManagerService;
	private final LlmConfigModeService llmConfigModeService;

	/** The scope of the current request's workspace. */
	public SharepointPolicyScope currentScope() {
		return scopeFor(contextManagerService.getContext().getWorkspaceId());
	}

	/** The scope that governs the given workspace. */
	public SharepointPolicyScope scopeFor(Integer workspaceId) {
		if (isCloudMode() && workspaceId != null) {
			return SharepointPolicyScope.workspace(workspaceId);
		}
		return SharepointPolicyScope.installation();
	}

	public boolean isCloudMode() {
		return llmConfigModeService.isCloud();
	}
}
