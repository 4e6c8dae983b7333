/*
 * Reasons a source can be refused, each paired with a phrase shown to the user.
 */
package com.calvitra.proposaloutline.source;

import lombok.Getter;

/** A reason a source could not be used in outline generation. */
public enum SourceFailureReason {

    /**
     * Each phrase begins in lower case with "it" or "its", so it can finish a sentence that names
     * the refused source.
     */
    ENCRYPTED("it is password protected"),
    CORRUPT("it is damaged or is not a valid Excel or PowerPoint file"),
    NO_READABLE_CONTENT("it has no readable text"),
    TOO_LARGE("it is too large to use for an outline"),
    CONTENT_MISSING("its content is no longer available"),
    UNSUPPORTED_FORMAT("its format is not supported");

    @Getter
    private final String userExplanation;

    SourceFailureReason(final String userExplanation) {
        this.userExplanation = userExplanation;
    }

}
