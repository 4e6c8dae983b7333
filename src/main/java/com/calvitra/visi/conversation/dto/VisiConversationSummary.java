/*
 * List-row view of a conversation, first built with the short constructor and then filled in by
 * with-methods. Each with-method returns a new instance that changes one group of fields and
 * copies the rest, so the calls can be chained in any order.
 */
package com.calvitra.visi.conversation.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.time.OffsetDateTime;
import java.util.Map;

/**
 * NON_NULL drops unresolved breadcrumb and placement fields from the JSON, while id and turnCount,
 * being primitives, always appear; JsonUnwrapped flattens documentName, availability and snapshot
 * into the summary object itself.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiConversationSummary(
		int id,
		String title,
		String pageId,
		String pageTitle,
		/** The conversation's record label; may be {@code null}. */
		String recordLabel,
		/** The page/surface parameters this conversation was opened against. */
		Map<String, String> pageParams,
		String firstPrompt,
		int turnCount,
		@JsonFormat(shape = JsonFormat.Shape.STRING)
		OffsetDateTime updatedAt,
		/** Top-level area label. */
		String area,
		/** Module tier below {@link #area}. */
		String module,
		/** Record instance label. */
		String recordName,
		/** Archive state of the record; {@code null} when not resolved. */
		Boolean archived,
		/** Name of the {@link VisiConversationSurface} that created this thread. */
		String surface,
		@JsonUnwrapped VisiConversationPlacement placement) {

	/**
	 * Summary without breadcrumb and placement, on the {@link VisiConversationSurface#EVERYWHERE} surface.
	 */
	public VisiConversationSummary(
			int id,
			String title,
			String pageId,
			String pageTitle,
			String recordLabel,
			Map<String, String> pageParams,
			String firstPrompt,
			int turnCount,
			OffsetDateTime updatedAt) {
		// Area, module, recordName and archived start null, meaning unresolved, and surface is set
		// to the EVERYWHERE name; no with-method changes surface, so a WRITER summary needs the
		// canonical constructor.
		this(id, title, pageId, pageTitle, recordLabel, pageParams, firstPrompt, turnCount, updatedAt,
				null, null, null, null, VisiConversationSurface.EVERYWHERE.name(), null);
	}

	/**
	 * Returns a copy carrying {@code resolvedPageTitle}.
	 */
	public VisiConversationSummary withPageTitle(String resolvedPageTitle) {
		// Every with-method passes each other component through unchanged, including surface and
		// placement, so a component added to the record must be threaded through all of them.
		return new VisiConversationSummary(id, title, pageId, resolvedPageTitle, recordLabel, pageParams,
				firstPrompt, turnCount, updatedAt, area, module, recordName, archived, surface, placement);
	}

	/** Returns a copy carrying {@code resolvedPlacement}. */
	public VisiConversationSummary withPlacement(VisiConversationPlacement resolvedPlacement) {
		return new VisiConversationSummary(id, title, pageId, pageTitle, recordLabel, pageParams,
				firstPrompt, turnCount, updatedAt, area, module, recordName, archived, surface, resolvedPlacement);
	}

	/**
	 * Returns a copy carrying {@code resolvedRecordLabel}.
	 */
	public VisiConversationSummary withRecordLabel(String resolvedRecordLabel) {
		return new VisiConversationSummary(id, title, pageId, pageTitle, resolvedRecordLabel, pageParams,
				firstPrompt, turnCount, updatedAt, area, module, recordName, archived, surface, placement);
	}

	/**
	 * Returns a copy carrying the breadcrumb tiers and archive state. Any argument may be {@code null}.
	 */
	public VisiConversationSummary withBreadcrumb(String resolvedArea, String resolvedModule,
			String resolvedRecordName, Boolean isArchived) {
		// A null isArchived keeps the archive state unresolved rather than false, and NON_NULL
		// then leaves it out of the JSON.
		return new VisiConversationSummary(id, title, pageId, pageTitle, recordLabel, pageParams,
				firstPrompt, turnCount, updatedAt, resolvedArea, resolvedModule, resolvedRecordName,
				isArchived, surface, placement);
	}
}
