package com.calvitra.visi.conversation.dto;

import java.util.Map;

/**
 * Resolved create target for a surface-scoped conversation.
 */
public record VisiConversationTarget(
		int workspaceId,
		int workspaceUserId,
		VisiConversationSurface surface,
		String pageId,
		String identityDigest,
		Map<String, String> pageParams) {
}
