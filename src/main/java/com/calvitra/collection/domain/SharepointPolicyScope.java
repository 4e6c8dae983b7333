package com.calvitra.collection.domain;

/**
 * The scope SharePoint settings and site policies apply to: a workspace in cloud mode, the whole
 * installation on premise ({@code workspaceId} null).
 */
public record SharepointPolicyScope(String scopeKey, Integer workspaceId) {

	/** Key of the installation-wide scope. */
	public static final String INSTALLATION_KEY = "installation";

	public static SharepointPolicyScope installation() {
		return new SharepointPolicyScope(INSTALLATION_KEY, null);
	}

	public static SharepointPolicyScope workspace(int workspaceId) {
		return new SharepointPolicyScope("workspace:" + workspaceId, workspaceId);
	}
}
