/*
 * Reasons an outline cannot be generated that the user cannot fix by retrying: the documents gave
 * nothing to build an outline from. Each reason has the text its failure message starts with (so a
 * reason can be recovered from a wrapped exception's message) and the text shown to the user.
 */
package com.calvitra.proposaloutline.exception;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import lombok.Getter;

@Getter
public enum NonActionableReason {

    /** Classification of the documents yielded no section at all. */
    NO_CLASSIFIED_CONTENT("No content was classified from documents",
            "No proposal-relevant content could be found in the selected documents. "
                    + "Please select documents that describe the work to be proposed."),

    /** The organised content had no section to build an outline from. */
    NO_SECTIONS("No sections to generate outline from",
            "The selected documents don't contain sections an outline can be built from. "
                    + "Please select documents with more textual content."),

    /** The model produced an outline with nothing in it. */
    EMPTY_OUTLINE("Dynamic generation returned empty outline JSON",
            "No outline could be built from the selected documents. "
                    + "Please select documents with more textual content.");

    /** Text a failure message carrying this reason contains. */
    private final String marker;

    /** Text safe to show to users. */
    private final String userMessage;

    NonActionableReason(String marker, String userMessage) {
        this.marker = marker;
        this.userMessage = userMessage;
    }

    /** The reason whose marker the message contains (case-insensitive), or empty. */
    public static Optional<NonActionableReason> fromMessage(String message) {
        if (message == null || message.isBlank()) {
            return Optional.empty();
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(reason -> lower.contains(reason.marker.toLowerCase(Locale.ROOT)))
                .findFirst();
    }
}
