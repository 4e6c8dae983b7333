/*
 * References a style guide that uses a term list and flags whether it also uses other lists, with
 * a check across several such references.
 */
package com.calvitra.styleguide.dto;

import java.util.List;
import java.util.UUID;

/**
 * A style guide that uses a term list, with whether it also uses any other list.
 */
public record TermListGuideRef(UUID id, String name, boolean usesOtherLists) {

    /** Whether any of these guides uses no other list. */
    public static boolean anyWithoutOtherLists(List<TermListGuideRef> guides) {
        // Empty input gives false, and a null list throws.
        return guides.stream().anyMatch(guide -> !guide.usesOtherLists());
    }
}
