/*
 * Surfaces that create conversations; summaries store the constant's name string.
 */
package com.calvitra.visi.conversation.dto;

public enum VisiConversationSurface {
	EVERYWHERE,
	WRITER
}
