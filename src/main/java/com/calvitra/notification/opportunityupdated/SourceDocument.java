/*
 * Carries one source document so OpportunitySourceDiff can match documents by id and detect
 * in-place amendments through modified and url, while displayName supplies message text.
 */
package com.calvitra.notification.opportunityupdated;

/** One of a source opportunity's documents: its stable id, display title, and the revision markers that reveal in-place amendments. */
public record SourceDocument(String id, String title, String modified, String url) {

    /** A human-facing name for messages, falling back to the id when the title is unavailable. */
    public String displayName() {
        return title == null || title.isBlank() ? id : title.trim();
    }
}
