/*
 * Holds one watchword occurrence as an immutable record: its character span, the matched pattern,
 * the replacement suggestions, a hint, the ignored flag, and the owning list.
 */
package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Library-owned mirror of one watchword occurrence in the upstream result. Field names and types mirror upstream
 * JSON verbatim; {@code changeTo} is also read from the wire field {@code "suggestions"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record WatchwordHitPayload(
        int start,
        int end,
        String pattern,
        String description,
        @JsonAlias("suggestions") List<String> changeTo,
        List<String> group,
        String hint,
        String text,
        boolean ignored,
        int occurrences,
        String listId,
        String listName
) {
    /**
     * Overrides the implicit record accessor only to carry the alias and returns the component
     * unchanged; the alias affects reading only, so output still uses the name changeTo.
     */
    @JsonAlias("suggestions")
    public List<String> changeTo() {
        return changeTo;
    }
}
