/*
 * Checked exception for a conversation that exists but belongs to another page instance; the
 * message names the conversation id.
 */
package com.calvitra.visi.conversation.exception;

/**
 * Raised when a Visi conversation is reopened from a page instance it does not belong to.
 */
public class VisiConversationNotOnThisPageException extends Exception {

	public VisiConversationNotOnThisPageException(int conversationId) {
		super("Visi conversation " + conversationId + " does not belong to this page instance");
	}
}
