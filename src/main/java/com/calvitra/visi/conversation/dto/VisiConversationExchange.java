/*
 * One question and its answer, with optional citations; the two-argument constructor leaves
 * citations null.
 */
package com.calvitra.visi.conversation.dto;

public record VisiConversationExchange(String question, String answer, String citations) {

	public VisiConversationExchange(String question, String answer) {
		this(question, answer, null);
	}
}
