/*
 * Full view of one conversation: its title, the page it was opened on with that page's parameters,
 * and its question-and-answer turns in list order.
 */
package com.calvitra.visi.conversation.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A conversation with its page locator and its turns.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiConversationDetail(
	int id,
	String title,
	String pageId,
	String pageTitle,
	java.util.Map<String, String> pageParams,
	java.util.List<VisiConversationExchange> turns) {

	/**
	 * Returns a copy carrying {@code resolvedPageTitle}.
	 */
	public VisiConversationDetail withPageTitle(String resolvedPageTitle) {
		// Only pageTitle changes; the map and list references are passed on, so the copy shares
		// them with this instance.
		return new VisiConversationDetail(id, title, pageId, resolvedPageTitle, pageParams, turns);
	}
}
