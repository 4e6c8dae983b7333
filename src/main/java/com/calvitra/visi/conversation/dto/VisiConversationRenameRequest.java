/*
 * Carries a requested new title; validate rejects overlong ones and normalizedTitle gives the
 * value to use.
 */
package com.calvitra.visi.conversation.dto;

import org.apache.commons.lang3.StringUtils;

public record VisiConversationRenameRequest(String title) {

	public static final int MAX_TITLE_LENGTH = 200;

	public void validate() {
		// Length is counted after trimming, so surrounding spaces don't count; a null title
		// passes.
		if (title != null && title.trim().length() > MAX_TITLE_LENGTH) {
			throw new IllegalArgumentException("title exceeds %d chars".formatted(MAX_TITLE_LENGTH));
		}
	}

	/** Normalized title: trimmed, or null when blank. */
	public String normalizedTitle() {
		return StringUtils.trimToNull(title);
	}
}
