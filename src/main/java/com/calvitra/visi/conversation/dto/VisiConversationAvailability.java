/*
 * Tells whether a conversation can be opened and, if not, why; the reason is a free string such as
 * ARCHIVED.
 */
package com.calvitra.visi.conversation.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * ALWAYS keeps reason in the JSON even when it is null, as in OPENABLE.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public record VisiConversationAvailability(
		boolean openable,
		String reason) {

	public static final String ARCHIVED = "ARCHIVED";
	public static final VisiConversationAvailability OPENABLE = new VisiConversationAvailability(true, null);

	public static VisiConversationAvailability notOpenable(String reason) {
		return new VisiConversationAvailability(false, reason);
	}
}
