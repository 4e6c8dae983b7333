package com.calvitra.visi.conversation.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.visi.writer.dto.WriterSnapshot;

/**
 * Where a conversation happened: its document name, its availability and a snapshot of its context.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiConversationPlacement(
		String documentName,
		VisiConversationAvailability availability,
		WriterSnapshot snapshot) {
}
