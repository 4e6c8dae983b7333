/*
 * Names the editor views and decides which ones each document owner type may use, with parse
 * turning request text into a view.
 */
package com.calvitra.visi.writer.dto;

import com.calvitra.documentstore.db.enums.DocumentEntityType;

import java.util.Optional;
import java.util.Set;

/**
 * The Writer's view mode.
 * <p>
 * Valid views depend on the document owner: PROPOSAL/CONTRACT accept only
 * {@link #WRITING}; OPPORTUNITY accepts only {@link #RESEARCH};
 * MISC_ANALYSIS accepts {@link #WRITING} and {@link #PROPOSAL_WRITING}.
 */
public enum WriterEditorView {
    WRITING,
    RESEARCH,
    PROPOSAL_WRITING;

    /**
     * Matches the exact constant name, so the lookup is case-sensitive: "RESEARCH" parses, while
     * "research", null and unknown text all give empty.
     */
    public static Optional<WriterEditorView> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }
        for (WriterEditorView view : values()) {
            if (view.name().equals(value)) {
                return Optional.of(view);
            }
        }
        return Optional.empty();
    }

    /**
     * The default view for an owner type.
     */
    public static WriterEditorView defaultFor(DocumentEntityType ownerType) {
        // Any owner type other than OPPORTUNITY, including null, gets WRITING.
        return ownerType == DocumentEntityType.OPPORTUNITY ? RESEARCH : WRITING;
    }

    /**
     * Whether this view is valid for the given owner type.
     */
    public boolean appliesTo(DocumentEntityType ownerType) {
        // Switching on a null owner type throws NullPointerException; any owner type not listed
        // falls to default and accepts no view.
        return switch (ownerType) {
            case PROPOSAL, CONTRACT -> this == WRITING;
            case OPPORTUNITY -> this == RESEARCH;
            case MISC_ANALYSIS -> Set.of(WRITING, PROPOSAL_WRITING).contains(this);
            default -> false;
        };
    }
}
