/*
 * Returns the stored collections settings together with the effective state, whether Visi is on,
 * whether configuration manages them, and the default snippet count.
 */
package com.calvitra.llmconfig.dto;

public record CollectionsSettingsResponse(
        boolean enabled,
        String endpoint,
        Integer retrievalSnippetCount,
        boolean sharingEnabled,
        boolean effectiveEnabled,
        boolean visiOn,
        boolean managedByConfig,
        int defaultRetrievalSnippetCount
) {}
