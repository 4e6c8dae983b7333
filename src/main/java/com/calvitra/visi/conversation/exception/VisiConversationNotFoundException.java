/*
 * Checked exception carrying the missing id in its message, so callers must catch or declare it.
 */
package com.calvitra.visi.conversation.exception;

/**
 * Raised when a requested Visi conversation id does not exist for the current user.
 */
public class VisiConversationNotFoundException extends Exception {

	public VisiConversationNotFoundException(int conversationId) {
		super("No Visi conversation " + conversationId + " for this user");
	}
}
