/*
 * Holds collections settings as resolved, with a primitive snippet count that is always present.
 */
package com.calvitra.llmconfig.model;

public record EffectiveCollectionsSettings(
        boolean enabled,
        String endpoint,
        int retrievalSnippetCount,
        boolean sharingEnabled,
        boolean managedByConfig
) {}
