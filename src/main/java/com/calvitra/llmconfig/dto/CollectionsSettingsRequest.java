/*
 * Carries the collections settings an admin submits; the boxed snippet count may be null.
 */
package com.calvitra.llmconfig.dto;

public record CollectionsSettingsRequest(
        boolean enabled,
        String endpoint,
        Integer retrievalSnippetCount,
        boolean sharingEnabled
) {}
