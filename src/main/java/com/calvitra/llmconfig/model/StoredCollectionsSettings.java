/*
 * Holds the collections settings as saved; the snippet count may be null.
 */
package com.calvitra.llmconfig.model;

public record StoredCollectionsSettings(
        boolean enabled,
        String endpoint,
        Integer retrievalSnippetCount,
        boolean sharingEnabled
) {

    /**
     * Default used when nothing is configured: disabled, with no endpoint or snippet count, but
     * with sharing switched on.
     */
    public static final StoredCollectionsSettings NOT_CONFIGURED =
            new StoredCollectionsSettings(false, null, null, true);

    /**
     * Returns a copy in which only enabled is replaced; the record is immutable, so the original
     * is left unchanged.
     */
    public StoredCollectionsSettings withEnabled(boolean value) {
        return new StoredCollectionsSettings(
                value,
                endpoint,
                retrievalSnippetCount,
                sharingEnabled
        );
    }
}
