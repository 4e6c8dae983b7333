package com.calvitra.prompts.dto;

/**
 * A prompt pinned by a workspace user. Identified by the category's id and the prompt's title.
 */
public record PinnedPrompt(int categoryId, String title) {
}
